package com.telnevio.presales.aws;

/** A few constants used to guarantee consistency across the service. */
public interface BonitaAwsConstants {

    /**
     * The instances we handle here are expected to be associated with a single keyName (PRESALE_CI_EU_WEST_1). All the instances created in an AWS account with this key are considered to be BCDs.
     */
    public static final String PRESALE_CI_EU_WEST_1 = "presale-ci-eu-west-1";
}
