/*
 * The GL-thread half of an async texture load: if the group is still live and the slot is still in
 * state 1, it marks the slot 2 and builds a GlTexture from the decoded data, using that index's
 * min and mag filters.
 */
package jp.obdeTia;

import common.Logger;

class TextureUploadTask implements Runnable {

    final TextureLoadTask loadTask;
    final GlTexture.TextureData data;


    TextureUploadTask(TextureLoadTask loadTask, GlTexture.TextureData data) {
        this.loadTask = loadTask;
        this.data = data;
    }

    @Override
    public void run() {
        GameScene.SpriteGroup group = loadTask.group;
        // A released group takes nothing, and its states are left as they are.
        if (group.released) {
            return;
        }
        // A slot no longer at 1 is reset to 0, and the decoded data is dropped.
        if (group.states[loadTask.index] != 1) {
            group.states[loadTask.index] = 0;
            return;
        }
        // The slot is marked 2 before the GL check, so a lost context still leaves it at 2, with
        // no sprite.
        group.states[loadTask.index] = 2;
        if (!loadTask.scene.app.isGlReady) {
            return;
        }
        // The filters are passed as {min, mag} for the same index.
        group.sprites[loadTask.index] = new GlTexture(loadTask.scene.app.renderer, data,
                new int[]{group.filterMin[loadTask.index], group.filterMag[loadTask.index]});
        Logger.debug("makeTexture LOAD OK ", loadTask.path);
    }
}
