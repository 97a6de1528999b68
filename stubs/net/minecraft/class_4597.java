// Stand-in for Minecraft's VertexConsumerProvider (net.minecraft.class_4597) and its Immediate
// (class_4598). Text is not drawn here (see class_327), so there is nothing to flush.
package net.minecraft;

public interface class_4597 {
    class class_4598 implements class_4597 {
        public void method_22993() { }
    }
}
