/*
 * A licence failure that also keeps the expiration date its constructor receives.
 */
package com.oblano.profiler.tracer;

import java.util.Date;

public class ExpiredLicenseKeyException extends LicenseException
{
    private final Date m_expirationDate;

    public ExpiredLicenseKeyException(String i_message, Date i_expirationDate)
    {
        super(i_message);

        m_expirationDate = i_expirationDate;
    }
}
