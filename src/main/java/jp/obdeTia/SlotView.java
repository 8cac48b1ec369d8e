/*
 * An abstract holder of per-slot state: a view and its container, visibility, lock, active and
 * dirty flags, a listener, an AssetConfig and a texture. Every field starts null or false except
 * isActive, which starts true.
 */
package jp.obdeTia;

import android.view.View;
import android.widget.LinearLayout;

	abstract class SlotView {
	
		View				view = null;
		
		LinearLayout		container=null;
		boolean				isVisible=false;
		boolean				isLocked = false;
		AdImageView			listener = null;
		boolean 			isActive = true;
		boolean 			isDirty = false;
		AssetConfig 		config = null;
		GlTexture 			state = null;
	}
