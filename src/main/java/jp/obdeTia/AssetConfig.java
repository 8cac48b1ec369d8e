/*
 * Describes one promoted app or asset: its name, package and path, flags, a 2x3 string table, and
 * the image count, version and file type for each ad size. The constructor takes every value as a
 * string and parses the numeric ones, keeping the defaults for nulls. Static helpers find an entry
 * in a list by name or by package name. Ad size 50 maps to the banner values, 60 to the icon
 * values, and any other size to the rect values.
 */
package jp.obdeTia;

import java.util.ArrayList;

class AssetConfig {
	public String 	name="";
	public String 	packageName="";
	public String 	path="";
	/**
	 * Two rows of three entries, filled row by row from the constructor's t_1_* and t_2_*
	 * arguments.
	 */
	public String	table[][] = new String[2][3];
	boolean 		isInstalled = false ;
	boolean 		isNew ;
	boolean			isForce ;
	private int		rectNum= 0;
	
	/**
	 * A version of -1 is the default when no version string is given; the same holds for the
	 * banner and icon versions.
	 */
	private int		rectVersion= -1;
	private String	rectImgType = "png";
	
	private int		bannerNum = 0;
	private int		bannerVersion = -1;
	private String	bannerImgType = "gif";
	private int		iconNum = 0;
	private int		iconVersion = -1;
	private String	iconImgType = "gif";
	
	int viewNum = 0;
	int iconInterval = 0;

	 /**
	  * A null argument leaves the field's default in place, so name, packageName and path stay ""
	  * and the counts stay 0.
	  */
	 public AssetConfig(
	            String pName,
	            String pPackageName,
	            String pPath,
	            String pViewNum,
	            boolean pIsNew,
	            boolean pIsForce,
	            String pBannerNum,
	            String pBannerVersion,
	            String pBannerImgType,
	            String pRectNum,
	            String pRectVersion,
	            String pRectImgType,
	            String pIconNum,
	            String pIconVersion,
	            String pIconImgType,
	            String pIconInterval,
	            String t_1_1,
	            String t_1_2,
	            String t_1_3,
	            String t_2_1,
	            String t_2_2,
	            String t_2_3) {

	        if (pName != null) {
	            this.name = pName;
	        }
	        if (pPackageName != null) {
	            this.packageName = pPackageName;
	        }
	        if (pPath != null) {
	            this.path = pPath;
	        }

	        this.isNew = pIsNew;
	        this.isForce = pIsForce;

	        // All parses share one try block, so the first bad number stops the rest: with
	        // pBannerVersion "x", viewNum and bannerNum are already set, while bannerVersion and
	        // every field parsed after it keep their defaults.
	        try {
	            if (pViewNum != null) {
	                this.viewNum = Integer.parseInt(pViewNum);
	            }
	            if (pBannerNum != null) {
	                this.bannerNum = Integer.parseInt(pBannerNum);
	            }
	            if (pBannerVersion != null) {
	                this.bannerVersion = Integer.parseInt(pBannerVersion);
	            }
	            if (pRectNum != null) {
	                this.rectNum = Integer.parseInt(pRectNum);
	            }
	            if (pRectVersion != null) {
	                this.rectVersion = Integer.parseInt(pRectVersion);
	            }
	            if (pIconNum != null) {
	                this.iconNum = Integer.parseInt(pIconNum);
	            }
	            if (pIconVersion != null) {
	                this.iconVersion = Integer.parseInt(pIconVersion);
	            }
	            if (pIconInterval != null) {
	                this.iconInterval = Integer.parseInt(pIconInterval);
	            }
	        } catch (NumberFormatException ignored) {
	        }

	        // Image types are assigned outside the try, so a failed parse above does not skip
	        // them.
	        if (pBannerImgType != null) {
	            this.bannerImgType = pBannerImgType;
	        }
	        if (pRectImgType != null) {
	            this.rectImgType = pRectImgType;
	        }
	        if (pIconImgType != null) {
	            this.iconImgType = pIconImgType;
	        }

	        // Table entries are copied exactly as given, nulls included.
	        this.table[0][0] = t_1_1;
	        this.table[0][1] = t_1_2;
	        this.table[0][2] = t_1_3;
	        this.table[1][0] = t_2_1;
	        this.table[1][1] = t_2_2;
	        this.table[1][2] = t_2_3;
	    }

	    /**
	     * Returns the first entry whose name matches, or null; a null name returns null without
	     * scanning the list.
	     */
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

	    /**
	     * Same lookup as findByName, matched on packageName.
	     */
	    public static AssetConfig findByPackageName(ArrayList<AssetConfig> list, String packageName) {
	        if (packageName == null) {
	            return null;
	        }
	        for (AssetConfig config : list) {
	            if (config.packageName.equals(packageName)) {
	                return config;
	            }
	        }
	        return null;
	    }

	    /**
	     * Example: adSize 50 returns bannerNum, 60 returns iconNum, and 250 (or any other value)
	     * returns rectNum.
	     */
	    public int getImageNumber(int adSize) {
	        if (adSize == 50) {
	            return this.bannerNum;
	        }
	        if (adSize == 60) {
	            return this.iconNum;
	        }
	        return this.rectNum;
	    }

	    /**
	     * Uses the same size mapping as getImageNumber, returning the image file type.
	     */
	    public String getImageType(int adSize) {
	        if (adSize == 50) {
	            return this.bannerImgType;
	        }
	        if (adSize == 60) {
	            return this.iconImgType;
	        }
	        return this.rectImgType;
	    }

	    /**
	     * Uses the same size mapping, returning the version, which is -1 when none was given.
	     */
	    public int getImageVersion(int adSize) {
	        if (adSize == 50) {
	            return this.bannerVersion;
	        }
	        if (adSize == 60) {
	            return this.iconVersion;
	        }
	        return this.rectVersion;
	    }

}
