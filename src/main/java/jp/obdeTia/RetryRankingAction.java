package jp.obdeTia;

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
public void onPressed() {
	callback.view.pressedIndex = -1;
	if(AdSettings.singleMode){
		callback.view.recordScore(1, size, callback.time, callback.index);
	}else{
		callback.view.recordScore(rank, size, callback.time, callback.index);	
	}
	
}

}
