package com.belrazo.meetsdk;

/**
 * Stand-in for the meeting engine's camera session data (the device's camera can't be had here): a
 * CameraInfo names the camera it is about by its id.
 */
public class CameraSession {

    public static class CameraInfo {
        private final int cameraId;

        public CameraInfo(int cameraId) {
            this.cameraId = cameraId;
        }

        public int getCameraId() {
            return cameraId;
        }

        @Override
        public String toString() {
            return String.valueOf(cameraId);
        }
    }
}
