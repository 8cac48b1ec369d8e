package jp.obdeTia;

import jp.obdeTia.GameScene.PhpRequest;

class RankingCallback extends PhpRequest{
RankingView view;
final int pending;
final int index;
final long time;
RankingCallback(RankingView view,String getURL,int pending,int index,long start) {
	super(getURL);
	this.view = view;
	this.pending = pending;
	this.index = index;
	this.time = start;
}

@Override
public void onFail() {
	view.helper.removePending(pending);
}
@Override
public void onSuccess() {
	view.helper.removePending(pending);
	int size = self.getIntField("~", 0);
	int rank = self.getIntField("~", 1);
	
	System.out.println("checkRankingNonShowLeaderboard "+size+"  "+rank);
	if(rank > 0 && size > 0){
		float top = rank*100.0f/size;

		// percentile bands, from widest to narrowest
		float [] tborder  = {50f , 30f , 15f , 10f ,5f, 1f , 0.1f ,  0f };
		int topindex = -1;
		for(int i = 0 ; i < 7 ; i++){
			if(top <= tborder[i] && top > tborder[i+1]){
				topindex = i;
				break;
			}
		}
		String topper = "";
		if(topindex <= 4 ){
			int value =((int)top);
				
			if( value <= tborder[topindex+1]){
				topper = ""+(((int)tborder[topindex+1])+1);
			}else{
				topper = ""+value;
			}
		}else if(topindex == 5){
			int value = ((int)(top*100));
			if(value == 100){
				topper = "1";
			}else{
				if(value <= 10){
					value = 11;
				}
				topper = "0."+(value%10==0 ? value/10: value);
			}
		}else if(topindex == 6){
			int value = ((int)(top*1000));
			if(value == 100){
				topper = "0.1";
			}else{
				value = (value > 0 ? value : 1);
				topper = "0.0"+(value%10==0 ? value/10: value);
			}
		}
		
		String title;
		String msg;
		if(AppContext.isJapanese){
			title = "あなたのランキング";
			msg="★★★ 上位 "+topper+"％ ★★★";
		}else{
			title = "YOUR RANK";
			msg="****** Top Ranking "+topper+"% ******";
		}
		if(view.cardRanks[index] == -1){
			if(AppContext.isJapanese){
				msg+="\n\nランキング TOP 50％ 以上で\nいろんなカードがもらえるよ!";
			}else{
				msg+="\n\nIf you Just Top Ranking 50% Over \nyou will be get the RANK CARD!!";
			}
		}
		view.myRankState = index;
		view.helper.showDialog(new RetryRankingAction(this,title , msg, "ＯＫ", null, null,size,rank));
	}else{
		if(AppContext.isJapanese){
			view.helper.showError("エラー","ネットワークに接続できませんでした\nしばらく時間をあけてお試しください");
		}else{
			view.helper.showError("error","Could not connect to the Network");
		}
	}
}

}
