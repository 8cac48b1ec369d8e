/*
 * The background half of an async texture load: it decodes the file for one index of a sprite
 * group and, on success, queues a TextureUploadTask onto the GL thread. The slot's state becomes 2
 * when GL is not ready and 0 when loading fails.
 */
package jp.obdeTia;

import common.Logger;

class TextureLoadTask implements Runnable {

    final GameScene scene;
    final GameScene.SpriteGroup group;
    final int index;
    final String path;

    TextureLoadTask(GameScene scene, GameScene.SpriteGroup group, int index, String path) {
        this.scene = scene;
        this.group = group;
        this.index = index;
        this.path = path;
    }

    @Override
    public void run() {
        // Without a GL context, the slot is set to 2 without loading, and no texture is made.
        if (!scene.app.isGlReady) {
            group.states[index] = 2;
            return;
        }
        Logger.debug("loadAsyncTexture", path);
        GlTexture.TextureData data = GlTexture.loadTexture(scene.app.renderer,
                scene.app.context.getApplicationContext(), path);
        Logger.debug("loadAsyncTexture?", data);
        // A null result resets the slot to 0.
        if (data == null) {
            group.states[index] = 0;
            return;
        }
        // queueEvent runs the upload on the GL rendering thread, where GL calls are valid.
        scene.app.glView.queueEvent(new TextureUploadTask(this, data));
    }
}
