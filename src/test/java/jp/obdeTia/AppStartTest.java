/*
 * Checks that starting through the launcher activity shares one renderer, ranking view and ad
 * controller between the hub and the game scene, leaves the app running with a user id, and sends
 * the startup requests carrying that id.
 */
package jp.obdeTia;

import static org.junit.Assert.*;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void startJoinsThePartsAndMakesTheStartupCalls() throws Exception {
        assertSame(app.renderer, app.gameScene.spriteRenderer);
        assertSame(app.rankingView, app.gameScene.rankingView);
        assertSame(app.adController, app.gameScene.adManager);
        assertTrue(app.running);
        assertFalse(app.uuid.isEmpty());
        assertEquals(app.userId, app.uuid);
        waitFor(() -> !server.requests("getTimeFromUnixEpoch.php").isEmpty()
                && !server.requests("otherValueSet.php").isEmpty()
                && app.assetConfigs.size() == 2);
        assertEquals(app.uuid, server.requests("getTimeFromUnixEpoch.php").get(0).get("UUID"));
    }
}
