package com.lorrodex.rom;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * onCallback is declared native, so its library must be loaded before it is called, or Java throws
 * UnsatisfiedLinkError.
 */
public class LocalPlatformNetwork 
{
	public static native void onCallback(String data, int cbid);
	private Context context;
	
	public LocalPlatformNetwork(Context context) {
		this.context = context;
	}

	// Performs the request on a worker thread and waits for it; POST when postdata is non-empty, otherwise GET
	public static byte[] getRequest(final String url, final byte[] postdata) {
		final ByteArrayOutputStream result = new ByteArrayOutputStream();

		// The request runs on a worker thread, but the caller still blocks, checking every 10 ms
		// until it ends.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					HttpResponse response;
					// An empty postdata array counts as no body, so it sends a GET.
					if(postdata != null && postdata.length > 0) {
						HttpPost post = new HttpPost(url);
						post.setEntity(new ByteArrayEntity(postdata));
						response = client.execute(post);
					} else {
						HttpGet get = new HttpGet(url);
						response = client.execute(get);
					}					
																																									
					InputStream is = response.getEntity().getContent();										
					byte[] buffer = new byte[1024];					
					int data = 0;
					while((data = is.read(buffer, 0, buffer.length)) > 0) {						
						result.write(buffer, 0, data);
					}						

				} catch (Exception e) {
					Log.e("Network", "Exception: ", e);
					result.reset();
				}
			}
		});
		t.start();
		try {
			while(t.isAlive()) {
				Thread.sleep(10);
			}
		} catch(Exception e) {
			
		}
		
		// Returns null both on failure and on an empty body. If the read fails midway, the bytes
		// read so far are dropped.
		if(result.size() > 0)
			return result.toByteArray();
		else
			return null;
	}
	
	/**
	 * Runs on the caller's thread. On an error, a partly written file is closed and deleted.
	 */
	public static void writeFile(final String url, final String fileName) {
		FileOutputStream fs = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			InputStream is = response.getEntity().getContent();						
			fs = new FileOutputStream(fileName);
			byte[] buffer = new byte[1024];					
			int data = 0;
			while((data = is.read(buffer, 0, buffer.length)) > 0) {								
				fs.write(buffer, 0, data);
			}
			fs.close();
			
		} catch (Exception e) {
			Log.e("Network", "Exception: ", e);
			if(fs != null) {
				try { fs.close(); } catch (IOException ignored) { }
				new File(fileName).delete();
			}
		}
	}
}
