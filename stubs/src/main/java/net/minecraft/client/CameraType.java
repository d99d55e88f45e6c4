// Stand-in of the host (Minecraft 1.21.1): the player's view perspective.
package net.minecraft.client;

public enum CameraType { FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT }
