/*
 * Checks that a LicenseLevel's three flags and its service-volume tier come back unchanged from
 * getEncoded followed by decode, and that each combination gets its own code. Also checks that bad
 * codes, a tier above getMaxSVT() and a negative mapped tier throw IllegalArgumentException.
 */
package com.oblano.profiler.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LicenseLevelTest
{
    @Test
    public void everyLevelSurvivesEncodeAndDecode()
    {
        final Set xCodes = new HashSet();
        // Each of the three low bits of xBits drives one flag, so the values 0 to 7 cover all
        // eight flag combinations.
        for (int xBits = 0; xBits < 8; xBits++)
        {
            for (int xTier = LicenseLevel.getMinSVT(); xTier <= LicenseLevel.getMaxSVT(); xTier++)
            {
                final LicenseLevel xLevel = new LicenseLevel();
                xLevel.setEvaluation((xBits & 1) != 0);
                xLevel.setExpirable((xBits & 2) != 0);
                xLevel.setEnterpriseLevel((xBits & 4) != 0);
                xLevel.setServiceVolumeTier(xTier);
                final String xCode = xLevel.getEncoded();
                xCodes.add(xCode);

                final LicenseLevel xDecoded = new LicenseLevel();
                xDecoded.decode(xCode);
                assertEquals(xLevel.isEvaluation(), xDecoded.isEvaluation());
                assertEquals(xLevel.isExpirable(), xDecoded.isExpirable());
                assertEquals(xLevel.isEnterpriseLevel(), xDecoded.isEnterpriseLevel());
                // Only enterprise is ever set, so the decoded level must report standard exactly
                // when it is not enterprise.
                assertEquals(!xLevel.isEnterpriseLevel(), xDecoded.isStandardLevel());
                assertEquals(xTier, xDecoded.getServiceVolumeTier());
            }
        }
        // Eight flag combinations times the tiers give 64 only when the tier loop runs eight
        // times; two levels sharing a code would shrink the set.
        assertEquals(64, xCodes.size());
    }

    @Test
    public void badCodesAndTiersAreRefused()
    {
        // Each of these must be refused; fail(xBadCodes[i]) names the code that decoded without an
        // exception.
        final String[] xBadCodes = { null, "", "!" };
        for (int i = 0; i < xBadCodes.length; i++)
        {
            try
            {
                new LicenseLevel().decode(xBadCodes[i]);
                fail(xBadCodes[i]);
            }
            catch (IllegalArgumentException e)
            {
            }
        }
        try
        {
            new LicenseLevel().setServiceVolumeTier(LicenseLevel.getMaxSVT() + 1);
            fail();
        }
        catch (IllegalArgumentException e)
        {
        }
        // Tier 0 maps to -1 and tier 3 to 100, while a negative tier has no mapping and must
        // throw.
        assertEquals(-1, LicenseLevel.getSVTMappedValue(0));
        assertEquals(100, LicenseLevel.getSVTMappedValue(3));
        try
        {
            LicenseLevel.getSVTMappedValue(-1);
            fail();
        }
        catch (IllegalArgumentException e)
        {
        }
    }
}
