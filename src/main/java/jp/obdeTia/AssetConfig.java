package jp.obdeTia;

import java.util.ArrayList;

class AssetConfig {
	public String 	name="";
	public String 	alias="";
	public String 	path="";
	public String	table[][] = new String[2][3];
	boolean 		isLocked = false ;
	boolean 		isEnabled ;
	boolean			isWrapped ;
	private int		width= 0;
	
	private int		height= -1;
	private String	format = "png";
	
	private int		frameCount = 0;
	private int		frameHeight = -1;
	private String	movieFormat = "gif";
	private int		movieCount = 0;
	private int		movieHeight = -1;
	private String	movieExtension = "gif";
	
	int offsetX = 0;
	int offsetY = 0;

	 public AssetConfig(
	            String pName,
	            String pAlias,
	            String pPath,
	            String pOffsetX,
	            boolean pIsEnabled,
	            boolean pWrap,
	            String pFrameCount,
	            String pFrameHeight,
	            String pMovieFormat,
	            String pWidth,
	            String pHeight,
	            String pFormat,
	            String pMovieCount,
	            String pMovieHeight,
	            String pMovieExtension,
	            String pOffsetY,
	            String t_1_1,
	            String t_1_2,
	            String t_1_3,
	            String t_2_1,
	            String t_2_2,
	            String t_2_3) {

	        if (pName != null) {
	            this.name = pName;
	        }
	        if (pAlias != null) {
	            this.alias = pAlias;
	        }
	        if (pPath != null) {
	            this.path = pPath;
	        }

	        this.isEnabled = pIsEnabled;
	        this.isWrapped = pWrap;

	        try {
	            if (pOffsetX != null) {
	                this.offsetX = Integer.parseInt(pOffsetX);
	            }
	            if (pFrameCount != null) {
	                this.frameCount = Integer.parseInt(pFrameCount);
	            }
	            if (pFrameHeight != null) {
	                this.frameHeight = Integer.parseInt(pFrameHeight);
	            }
	            if (pWidth != null) {
	                this.width = Integer.parseInt(pWidth);
	            }
	            if (pHeight != null) {
	                this.height = Integer.parseInt(pHeight);
	            }
	            if (pMovieCount != null) {
	                this.movieCount = Integer.parseInt(pMovieCount);
	            }
	            if (pMovieHeight != null) {
	                this.movieHeight = Integer.parseInt(pMovieHeight);
	            }
	            if (pOffsetY != null) {
	                this.offsetY = Integer.parseInt(pOffsetY);
	            }
	        } catch (NumberFormatException ignored) {
	        }

	        if (pMovieFormat != null) {
	            this.movieFormat = pMovieFormat;
	        }
	        if (pFormat != null) {
	            this.format = pFormat;
	        }
	        if (pMovieExtension != null) {
	            this.movieExtension = pMovieExtension;
	        }

	        this.table[0][0] = t_1_1;
	        this.table[0][1] = t_1_2;
	        this.table[0][2] = t_1_3;
	        this.table[1][0] = t_2_1;
	        this.table[1][1] = t_2_2;
	        this.table[1][2] = t_2_3;
	    }

	    public static AssetConfig findByName(ArrayList<AssetConfig> list, String name) {
	        if (name == null) {
	            return null;
	        }
	        for (AssetConfig config : list) {
	            if (config.name.equals(name)) {
	                return config;
	            }
	        }
	        return null;
	    }

	    public static AssetConfig findByAlias(ArrayList<AssetConfig> list, String alias) {
	        if (alias == null) {
	            return null;
	        }
	        for (AssetConfig config : list) {
	            if (config.alias.equals(alias)) {
	                return config;
	            }
	        }
	        return null;
	    }

	    public int getIntValue(int mode) {
	        if (mode == 50) {
	            return this.frameCount;
	        }
	        if (mode == 60) {
	            return this.movieCount;
	        }
	        return this.width;
	    }

	    public String getStringValue(int mode) {
	        if (mode == 50) {
	            return this.movieFormat;
	        }
	        if (mode == 60) {
	            return this.movieExtension;
	        }
	        return this.format;
	    }

	    public int getSecondaryIndex(int mode) {
	        if (mode == 50) {
	            return this.frameHeight;
	        }
	        if (mode == 60) {
	            return this.movieHeight;
	        }
	        return this.height;
	    }

}
