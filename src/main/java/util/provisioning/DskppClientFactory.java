package util.provisioning;

import util.dskpp.DskppClient;

public class DskppClientFactory
{
    /** A fresh client, so no protocol state carries over between runs. */
    public DskppClient createClient()
    {
        return new DskppClient();
    }
}
