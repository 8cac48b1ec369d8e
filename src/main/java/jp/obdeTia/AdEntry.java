/*
 * Holds one ad's title, link, image name and integer order, all parsed from strings, and finds an
 * entry in a list by exact title.
 */
package jp.obdeTia;

import android.view.View;

import java.util.ArrayList;

import common.Logger;

class AdEntry {
	public String title = "-1";
	public String url = "-1";
	public String imageName = "-1";
	int order = 0;
	AdImageView view = null;

	public AdEntry(String title_, String url_, String imageName_, String order_){
		if(title_ != null) this.title = title_;
		if(url_ != null) this.url = url_;
		if(imageName_ != null) this.imageName = imageName_;
		// Every ".jpg" in the name is removed, e.g. "banner.jpg" becomes "banner".
		this.imageName = this.imageName.replace(".jpg","");

		try{
			this.order = Integer.parseInt(order_);
		}catch(NumberFormatException ex){
			this.order = 0;
		}
	}

    public static AdEntry findByTitle(ArrayList<AdEntry> list, String title_){
        if(title_ == null) return null;
        for(AdEntry adData : list){
            Logger.debug("getTitleAdData", adData.title, adData.order, adData.url);
            // The first match wins; titles are never null because the constructor keeps "-1" for a
            // null title.
            if(adData.title.equals(title_)) return adData;
        }
        return null;
    }
}
