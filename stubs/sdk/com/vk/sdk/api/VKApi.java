/*
 * Stand-in for the VK SDK's VKApi: builds the requests of the API sections the app uses.
 */
package com.vk.sdk.api;

public class VKApi {

    public static Section users() {
        return new Section("users");
    }

    public static Section friends() {
        return new Section("friends");
    }

    public static Section wall() {
        return new Section("wall");
    }

    public static Section groups() {
        return new Section("groups");
    }

    /** One section of the API; each call names the method section.name. */
    public static class Section {
        private final String name;

        Section(String name) {
            this.name = name;
        }

        public VKRequest get(VKParameters params) {
            return new VKRequest(name + ".get", params);
        }

        public VKRequest getAppUsers(VKParameters params) {
            return new VKRequest(name + ".getAppUsers", params);
        }

        public VKRequest post(VKParameters params) {
            return new VKRequest(name + ".post", params);
        }

        public VKRequest join(VKParameters params) {
            return new VKRequest(name + ".join", params);
        }
    }
}
