/*
 * Copies the public and private DNS names and IP addresses out of an EC2 SDK Instance, along with
 * the value of its tag keyed BCD_STACK_ID. The address fields are fixed at construction, while the
 * stack id can be replaced later through its setter.
 */
package com.telnevio.presales.aws.model;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;

import java.util.Optional;

public class AwsInstance {

    public static final String BCD_STACK_ID = "bcd:stackId";

    private final String publicDnsName;
    private final String publicIpAddress;
    private final String privateDnsName;
    private final String privateIpAddress;

    /**
     * Stays null when the instance carries no tag with the BCD_STACK_ID key.
     */
    private String stackId;

    public AwsInstance(Instance instance) {
        this.getTag(instance, BCD_STACK_ID).ifPresent(tag -> this.setStackId(tag.getValue()));
        this.publicDnsName = instance.getPublicDnsName();
        this.publicIpAddress = instance.getPublicIpAddress();
        this.privateDnsName = instance.getPrivateDnsName();
        this.privateIpAddress = instance.getPrivateIpAddress();
    }

    /**
     * Returns the first tag whose key equals tagKey exactly; later duplicates are ignored. Calling
     * equals on tagKey tolerates tags with null keys.
     */
    protected Optional<Tag> getTag(Instance instance, String tagKey) {
        return instance.getTags().stream()
                .filter(tag -> tagKey.equals(tag.getKey()))
                .findFirst();
    }

    public String getStackId() {
        return stackId;
    }

    public void setStackId(String stackId) {
        this.stackId = stackId;
    }

    public String getPublicDnsName() {
        return publicDnsName;
    }

    public String getPublicIpAddress() {
        return publicIpAddress;
    }

    public String getPrivateDnsName() {
        return privateDnsName;
    }

    public String getPrivateIpAddress() {
        return privateIpAddress;
    }

}
