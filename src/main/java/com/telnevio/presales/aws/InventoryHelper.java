/*
 * Writes INI-format Ansible inventory files for an instance with ini4j, one for its private DNS
 * name and one for its public DNS name.
 */
package com.telnevio.presales.aws;

import com.amazonaws.services.ec2.model.Instance;
import com.telnevio.presales.aws.model.AwsInstance;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

public class InventoryHelper extends FileUtils {

    private CommandLineHelper commandLineHelper;

    public InventoryHelper(CommandLineHelper commandLineHelper) {
        this.commandLineHelper = commandLineHelper;
    }

    /**
     * The key-file option is read before checkFile, so when it is missing the first call throws
     * before either file is written.
     */
    public void createInventoryFiles(Instance instance) throws IOException {
        createInventoryFile(instance, instance.getPrivateDnsName(), "private");
        createInventoryFile(instance, instance.getPublicDnsName(), "public");
    }

    private void createInventoryFile(Instance instance, String instanceDns, String qualifier) throws IOException {
        Wini wini = new Wini();
        wini.put("aws:vars", "ansible_ssh_private_key_file", commandLineHelper.getRequiredOption("key-file"));
        // The DNS name is a bare key with no value under section aws, while aws:vars gives the SSH
        // key path; with stack id demo the files are private-inventory-demo.yaml and
        // public-inventory-demo.yaml, though they hold INI text.
        wini.put("aws", instanceDns, null);
        AwsInstance awsInstance = new AwsInstance(instance);
        String stackId = awsInstance.getStackId();
        File output = new File(qualifier + "-inventory-" + stackId + ".yaml");
        checkFile(output);
        wini.store(output);
    }
}
