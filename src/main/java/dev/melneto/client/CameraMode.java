package dev.melneto.client;

import java.util.Locale;

/** Camera styles of the cinema, cycled in this order with the mode key. */
public enum CameraMode {
    DIRECTOR, ORBIT, BROADCAST;

    public CameraMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public String translationKey() {
        return "hud.melneto.mode." + name().toLowerCase(Locale.ROOT);
    }
}
