package jp.obdeTia;

import java.util.HashMap;

import common.AdSettings;

/**
 * The app's start: the launcher activity hands itself, the settings and the game scene to the hub.
 */
public class GameActivity extends NormalAppActivity {

    @Override
    public void initLayout() {
        session.setup(this, new AdSettings(), new Scene());
    }

    /** The game scene the shell runs. The shell holds no game content, so its hooks do nothing. */
    public static class Scene extends GameScene {
        @Override
        public void setParams(HashMap<String, String> map) {}

        @Override
        public void onInit() {}

        @Override
        public void update(float n) {}

        @Override
        public void draw() {}

        @Override
        public boolean onCommand(String s, int n) {
            return false;
        }

        @Override
        public void onTouchMove(int pointer, int x, int y) {}

        @Override
        public void onTouchUp(int pointer, int x, int y) {}

        @Override
        public void onShow() {}

        @Override
        public void onHide() {}
    }
}
