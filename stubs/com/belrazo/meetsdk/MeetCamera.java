package com.belrazo.meetsdk;

/**
 * Stand-in for the meeting engine's camera events (the device's camera can't be had here): a
 * CameraEvent names the camera it is about by its id.
 */
public class MeetCamera {

    public static class CameraEvent {
        private final int cameraId;

        public CameraEvent(int cameraId) {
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
