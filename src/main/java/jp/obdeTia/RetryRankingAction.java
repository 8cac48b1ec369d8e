/*
 * Dialog showing the player's percentile; on OK it clears the view's pending rank state and
 * registers the score for the callback's slot.
 */
package jp.obdeTia;

import common.AdSettings;
import jp.obdeTia.SystemHelper.MessageDialog;

class RetryRankingAction extends MessageDialog {
RankingCallback callback;
int userCount,rank ;
RetryRankingAction(RankingCallback callback,String title, String message, String okBtn,String cancelBtn, String cancelBtn2 ,int userCount,int rank) {
	super(title, message, okBtn, cancelBtn, cancelBtn2);
	this.callback = callback;
	this.userCount = userCount;
	this.rank = rank;
}

@Override
public void onPositive() {
	callback.view.myRankState = -1;
	// In single mode the rank is registered as 1 instead of the received one.
	if(AdSettings.singleMode){
		callback.view.registerRank(1, userCount, callback.score, callback.slot);
	}else{
		callback.view.registerRank(rank, userCount, callback.score, callback.slot);	
	}
	
}

}
