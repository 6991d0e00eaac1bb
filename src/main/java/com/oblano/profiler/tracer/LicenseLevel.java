/*
 * Packs a license's evaluation flag, expirable flag, standard-or-enterprise level and service
 * volume tier into one character, and restores them from that character. getEncoded adds a bit
 * mask for each set flag to a 6-bit index, with the tier held in bits 3 to 5, and returns the
 * character at that index in mEncodeBase. decode looks up the first character in the same table
 * and splits the index back into flags and tier through the setters. The level setters keep
 * standard and enterprise opposite, and the tier setter rejects values outside 0 to 7.
 */
package com.oblano.profiler.tracer;

public final 
class LicenseLevel 
{
    private boolean mphEvaluation;
    private boolean mphExpirable;
    private boolean mphStandardLevel;
    private boolean mphEnterpriseLevel;
    /**
     * Tier 0 is the unlimited tier and a new object starts there; until a level setter is called
     * both level flags are false, which getEncoded treats as standard.
     */
    private int     mphServiceVolumeTier = 0;
    public  boolean isEvaluation() { return mphEvaluation; }
    public  void    setEvaluation(boolean newValue) { mphEvaluation = newValue; }
    public  boolean isExpirable() { return mphExpirable; }
    public  void    setExpirable(boolean newValue) { mphExpirable = newValue; }
    public  boolean isStandardLevel() { return mphStandardLevel; }
    /**
     * Setting either level flag forces the other to its opposite, so after any level setter call
     * exactly one of standard and enterprise is true.
     */
    public  void    setStandardLevel(boolean newValue) { mphStandardLevel = newValue; mphEnterpriseLevel = !mphStandardLevel; }
    public  boolean isEnterpriseLevel() { return mphEnterpriseLevel; }
    public  void    setEnterpriseLevel(boolean newValue) { mphEnterpriseLevel = newValue; mphStandardLevel = !mphEnterpriseLevel; }
    public  int     getServiceVolumeTier() { return mphServiceVolumeTier; }
    public  void    setServiceVolumeTier(int newValue) 
                    {
                        // Valid tiers run from getMinSVT (0) to getMaxSVT (7); anything else
                        // throws and leaves the current tier unchanged.
                        if (!isValidServiceVolumeTier(newValue))
                        {
                            throw new IllegalArgumentException("Invalid Service Volume Tier value: '" + 
                                                               newValue + "'.");
                        }
                        mphServiceVolumeTier = newValue; 
                    }
    public  boolean isUnlimitedSVT() { return isUnlimitedSVT(mphServiceVolumeTier); }
    public static
    int getMinSVT() { return K_SVT_UNLIMITED; }
    /**
     * The top tier is the last index of K_SVT_VOLUMES, so the table's length sets the bound, and
     * tiers must still fit in the three bits of K_MASK_SVT.
     */
    public static
    int getMaxSVT() { return (K_SVT_VOLUMES.length - 1); }
    public static
    boolean isValidServiceVolumeTier(int value)
    {
        boolean xIsValid;
        if (getMinSVT() <= value && 
            value <= getMaxSVT())
        {
            xIsValid = true;
        }
        else
        {
            xIsValid = false;
        }
        
        return(xIsValid);
    }    
    public static
    boolean isUnlimitedSVT(int stv) { return (stv == K_SVT_UNLIMITED); }
        
    /**
     * Example: evaluation, not expirable, enterprise, tier 2 gives 1 + 4 + (2 << 3) = 21, and the
     * result is the single character at index 21 of mEncodeBase; with all flags clear and the
     * unlimited tier the index is 0.
     */
    public String getEncoded()
    {
        int xEncodeIndex = K_LEVEL_STANDARD;
        if (isEvaluation())
        {
            xEncodeIndex += K_MASK_EVALUATION;
        }
        if (isExpirable())
        {
            xEncodeIndex += K_MASK_EXPIRABLE;
        }
        if (isEnterpriseLevel())
        {
            xEncodeIndex += K_MASK_LEVEL;
        }
        // The unlimited tier is 0, so skipping it leaves the index exactly as shifting 0 would.
        if (!isUnlimitedSVT())
        {
            xEncodeIndex += (getServiceVolumeTier() << K_SHIFT_SVT);
        }
        
        return(mEncodeBase.substring(xEncodeIndex, xEncodeIndex + 1));
    }
    
    public 
    void decode(String encoded) throws IllegalArgumentException
    {
        if (encoded == null ||
            encoded.length() == 0)
        {
            throw new IllegalArgumentException("Encoded License Level Information is mandatory.");
        }
        // else: continue
        int xEncodeIndex = mEncodeBase.indexOf(encoded.substring(0, 1));
        // Only the first character is read and anything after it is ignored; a character not in
        // mEncodeBase gives -1 and is rejected before any field changes.
        if (xEncodeIndex == -1)
        {
            throw new IllegalArgumentException("Invalid encoding of the License Level Information.");
        }
        // else: continue
        setEvaluation((xEncodeIndex & K_MASK_EVALUATION) != 0);
        // Decoding reverses getEncoded: index 21 gives evaluation true (21 & 1), expirable false
        // (21 & 2 = 0), the level bit 4 so enterprise, and tier (21 & 0x38) >> 3 = 2.
        setExpirable((xEncodeIndex & K_MASK_EXPIRABLE) != 0);
        // Calling the matching level setter also clears the other level flag, so no earlier level
        // survives a decode.
        int xEncodedLevel = (xEncodeIndex & K_MASK_LEVEL);
        if (xEncodedLevel == K_LEVEL_STANDARD)
        {
            setStandardLevel(true);
        }
        else
        if (xEncodedLevel == K_LEVEL_ENTERPRISE)
        {
            setEnterpriseLevel(true);
        }
        else
        {
            throw new IllegalArgumentException("Unsupported License Level.");
        }
        // else: continue
        setServiceVolumeTier((xEncodeIndex & K_MASK_SVT) >> K_SHIFT_SVT);       
    }
    
    /**
     * Maps a tier to its entry in K_SVT_VOLUMES, for example tier 3 to 100 and tier 0 to -1; tiers
     * outside 0 to 7 throw.
     */
    public static
    int getSVTMappedValue(int value)
    {
        if (isValidServiceVolumeTier(value))
        {
            return (K_SVT_VOLUMES[value]);
        }
        else
        {
            throw new IllegalArgumentException("Invalid Service Volume Tier:'" + 
                                                value + "'.");
        }
    }
    
    /**
     * getEncoded and decode share this table, and a character's position is the encoded 6-bit
     * index, so changing or reordering characters changes every encoding.
     */
    private static String mEncodeBase = "ABCDEFGHIJKLMNOPQRSUTVWXYZ0123456789abcdefghijklmnopqrsutvwxyz@#";
    
    private static final int K_MASK_EVALUATION               = 0x01;
    private static final int K_MASK_EXPIRABLE                = 0x02;
    private static final int K_MASK_LEVEL                    = 0x04;
    private static final int K_MASK_SVT                      = 0x38; // bits 3..5 hold the service volume tier
    private static final int K_MASK_ALL_USABLE               = K_MASK_EVALUATION | K_MASK_EXPIRABLE | K_MASK_LEVEL | K_MASK_SVT;
    private static final int K_LEVEL_STANDARD                = 0;
    private static final int K_LEVEL_ENTERPRISE              = K_MASK_LEVEL; 
    private static final int K_SHIFT_SVT                     = 3;
    private static final int K_SVT_UNLIMITED                 = 0;
    /**
     * Indexed by tier; its length sets getMaxSVT.
     */
    private static final int[] K_SVT_VOLUMES =
        {
         -1, 
         25 ,50, 100, 150, 250, 500, 1000
        };
}
