package util.provisioning;

/**
 * What a provisioner returns; DskppProvisioner returns a WrappedSecretResult.
 */
public interface ProvisioningResult
{
}
