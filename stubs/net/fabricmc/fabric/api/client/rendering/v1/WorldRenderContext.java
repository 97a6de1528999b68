// Stand-in for Fabric API's WorldRenderContext: camera position, the camera's rotation matrix
// (world drawing is camera-relative) and the projection.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_243;

import org.joml.Matrix4f;

public record WorldRenderContext(class_243 cameraPos, Matrix4f positionMatrix, Matrix4f projectionMatrix) { }
