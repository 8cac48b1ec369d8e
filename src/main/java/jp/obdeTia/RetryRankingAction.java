package jp.obdeTia;

import common.AdSettings;
import jp.obdeTia.SystemHelper.MessageDialog;

class RetryRankingAction extends MessageDialog {
RankingCallback callback;
int size,rank ;
RetryRankingAction(RankingCallback callback,String title, String message, String okBtn,String cancelBtn, String cancelBtn2 ,int size,int rank) {
	super(title, message, okBtn, cancelBtn, cancelBtn2);
	this.callback = callback;
	this.size = size;
	this.rank = rank;
}

@Override
public void onPositive() {
	callback.view.myRankState = -1;
	if(AdSettings.singleMode){
		callback.view.registerRank(1, size, callback.time, callback.index);
	}else{
		callback.view.registerRank(rank, size, callback.time, callback.index);	
	}
	
}

}
