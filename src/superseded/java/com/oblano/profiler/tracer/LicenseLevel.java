/*
 * Packs a license level into one character and back. getEncoded builds a six-bit index from the
 * evaluation flag (bit 0), the expirable flag (bit 1), the enterprise level (bit 2) and the
 * service volume tier 0 to 7 (bits 3 to 5), then returns the character at that index in
 * mEncodeBase. decode finds the index of the given string's first character in mEncodeBase and
 * sets each field from its bits. Standard and enterprise are kept as opposite flags by their
 * setters, and tier 0 means unlimited volume.
 */
package com.oblano.profiler.tracer;

public final class LicenseLevel {
	//--class
	private static String mEncodeBase = "" +
		"ABCDEFGHIJKLMNOPQRZUTVWXYZ"+
		"0123456789"+
		"abcdefghijklmnopqrzutvwxyz"
	;
	
	//(m01) True indicates this is an evaluation (timed) license; false indicates production use;
	private static final int K_MASK_EVALUATION =    0x00000001; // 000 001
	
	//(m02) True indicates expiration date should be analyzed;
	private static final int K_MASK_EXPIRABLE =     0x00000002; // 000 010
	//(m03) if False it indicates a Standard instance; if True it indicates an enterprise instance
	private static final int K_MASK_LEVEL =         0x00000004; // 000 100
	
	//(m04) tier can go from 0 to 7
	private static final int K_MASK_SVT =           0x00000038; // 111 000
	/**
	 * The two values the level bit can take once masked; decode chooses standard or enterprise by
	 * comparing against them.
	 */
	private static final int K_LEVEL_STANDARD =       0x00000000;
	private static final int K_LEVEL_ENTERPRISE =     0x00000004;
	private static final int K_MASK_ALL_USABLE =    0x0000003f; // 111 111
	//--map shifts
	private static final int K_SHIFT_SVT = 3;
	//--map SVT amounts
	private static final int[] K_SVT_VOLUMES = {
		 -1,  //Unlimited - index 000
		 25,
		 50,
		 100,
		 125,
		 150,
		 175,
		 200,
	};
	
	//--object
	//(m01) True indicates this is an Evaluation license;
	private boolean 
		mphEvaluation,
		mphExpirable,
		mphStandardLevel,
		mphEnterpriseLevel
	;
	public boolean isEvaluation() { return mphEvaluation; }
	public void setEvaluation(boolean newValue) { mphEvaluation = newValue; }
	public boolean isExpirable() { return mphExpirable; }
	public void setExpirable(boolean newValue) { mphExpirable = newValue; }
	public boolean isStandardLevel() { return mphStandardLevel; }
	public void setStandardLevel(boolean newValue) { 
		mphStandardLevel = newValue; 
		mphEnterpriseLevel = !mphStandardLevel;
	}
	public boolean isEnterpriseLevel() { return mphEnterpriseLevel; }
	public void setEnterpriseLevel(boolean newValue) {
		mphEnterpriseLevel = newValue;
		mphStandardLevel   = !mphEnterpriseLevel;
	}
	
	//(m04) Service Volume Tier setting
	public static int getMinSVT() { return 0; }
	/**
	 * Eight volume entries give tiers 0 through 7, which is exactly what the three tier bits can
	 * hold.
	 */
	public static int getMaxSVT() { return K_SVT_VOLUMES.length-1; }
	public static boolean isValidServiceVolumeTier(int tier) {return (getMinSVT() <= tier && tier <= getMaxSVT()); }
	private int mphServiceVolumeTier = 0;
	public int  getServiceVolumeTier() { return mphServiceVolumeTier; }
	public void setServiceVolumeTier(int newValue ) { 
		if (isValidServiceVolumeTier(newValue)) {
			mphServiceVolumeTier=newValue;
		}else{
			throw new IllegalArgumentException("Invalid Service Volume Tier value: '"+newValue+"'.");
		}
	}
	/**
	 * Tier 0 is unlimited, matching the -1 stored at index 0 of K_SVT_VOLUMES.
	 */
	public boolean isUnlimitedSVT() { return (mphServiceVolumeTier == 0); }
	public static boolean isUnlimitedSVT(int tier) { return (tier == 0); }
	
	public String getEncoded() {
		int xEncodeIndex = 0;
		if (isEvaluation()) {
			xEncodeIndex += 1;
		}
		if (isExpirable()) {
			xEncodeIndex += 2;
		}
		// Before any level is set both level flags are false, so such an instance encodes as
		// standard.
		if (isEnterpriseLevel()) {
			xEncodeIndex += 4;
		}
		if (!isUnlimitedSVT()) {
			xEncodeIndex += (getServiceVolumeTier() << K_SHIFT_SVT);
		}
		// An evaluation license that is not expirable, with standard level and tier 2, gives 1 +
		// (2 << 3) = 17, which selects the character R.
		return mEncodeBase.substring(xEncodeIndex, xEncodeIndex+1);
	}

	/**
	 * decode 
	 * @param encoded mandatory encoded license level information
	 * @throws IllegalArgumentException
	 */
	public void decode( String encoded )
	throws IllegalArgumentException
	{
		if ( encoded == null || encoded.length() == 0 ) {
			throw new IllegalArgumentException( "Encoded License Level Information is mandatory." );
		}
		// Only the first character is read, and anything after it is ignored; a character not
		// found in mEncodeBase is rejected.
		int xEncodeIndex = mEncodeBase.indexOf( encoded.substring( 0, 1) );
		if ( xEncodeIndex == -1 ) {
			throw new IllegalArgumentException( "Invalid encoding of the License Level Information." );
		}
		setEvaluation(            (xEncodeIndex & K_MASK_EVALUATION) != 0    );
		setExpirable(             (xEncodeIndex & K_MASK_EXPIRABLE)  != 0    );
		int xLevel = (xEncodeIndex & K_MASK_LEVEL);
		if      (xLevel == K_LEVEL_STANDARD)   { setStandardLevel( true   ); }
		else if (xLevel == K_LEVEL_ENTERPRISE) { setEnterpriseLevel(true); }
		else throw new IllegalArgumentException("Unsupported License Level.");
		// Index 17 decodes back to evaluation true, expirable false, standard level, and tier (17
		// & 0x38) >> 3 = 2.
		setServiceVolumeTier( ((xEncodeIndex & K_MASK_SVT) >> K_SHIFT_SVT) );
	}

	//return value is -1 if unlimited
	public static int getSVTMappedValue(int svt) {
		if (!isValidServiceVolumeTier(svt)) {
			throw new IllegalArgumentException("Invalid Service Volume Tier:'"+svt+"'.");
		}
		// Tier 3 maps to 100 and tier 0 maps to -1 for unlimited; a tier outside 0 to 7 throws
		// before the array is read.
		return K_SVT_VOLUMES[svt];
	}
}
