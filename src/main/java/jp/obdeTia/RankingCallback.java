/*
 * Handles the reply to a ranking request: it clears the pending loading entry, reads the player
 * count and rank, turns them into a top-percent label and shows that label in a dialog whose OK
 * button registers the rank, while a missing count or rank shows a network error instead.
 */
package jp.obdeTia;

import jp.obdeTia.GameScene.PhpRequest;

class RankingCallback extends PhpRequest{
RankingView view;
final int loadingId;
final int slot;
final long score;
RankingCallback(RankingView view,String url,int loadingId,int slot,long score) {
	super(url);
	this.view = view;
	this.loadingId = loadingId;
	this.slot = slot;
	this.score = score;
}

@Override
public void onFail() {
	// Both outcomes clear the pending entry, so the loading state does not stay open.
	view.helper.removePending(loadingId);
}
@Override
public void onSuccess() {
	view.helper.removePending(loadingId);
	int userCount = getIntField("~", 0);
	int rank = getIntField("~", 1);
	
	System.out.println("checkRankingNonShowLeaderboard "+userCount+"  "+rank);
	if(rank > 0 && userCount > 0){
		// Percent of players at or above this rank, e.g. rank 3 of 200 gives 1.5, so band 4, and
		// since int 1 is not above the lower border 1 the label becomes 2.
		float top = rank*100.0f/userCount;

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
		// Also taken when top is over 50, because topindex stays -1 and tborder[0] is then the
		// border compared.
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
		if(view.cardRanks[slot] == -1){
			if(AppContext.isJapanese){
				msg+="\n\nランキング TOP 50％ 以上で\nいろんなカードがもらえるよ!";
			}else{
				msg+="\n\nIf you Just Top Ranking 50% Over \nyou will be get the RANK CARD!!";
			}
		}
		view.myRankState = slot;
		view.helper.showDialog(new RetryRankingAction(this,title , msg, "ＯＫ", null, null,userCount,rank));
	}else{
		if(AppContext.isJapanese){
			view.helper.showError("エラー","ネットワークに接続できませんでした\nしばらく時間をあけてお試しください");
		}else{
			view.helper.showError("error","Could not connect to the Network");
		}
	}
}

}
