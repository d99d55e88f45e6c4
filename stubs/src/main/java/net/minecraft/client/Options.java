// Stand-in of the host (Minecraft 1.21.1): the client's options that the mod reads and changes.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) { cameraType = type; }

    public OptionInstance<Boolean> bobView() { return bobView; }
}
