package com.amazon.sct.nosqlextractor.services.cli.option.wrappers;

import com.amazon.sct.nosqlextractor.console.PasswordCrypto;
import com.amazon.sct.nosqlextractor.services.cli.option.Option;

public class Cryptographer extends Option
{
    public Cryptographer()
    {
        super("-cr",
                "--crypto",
                "Encrypting a pass[WORD] or pass[PHRASE]. As default we crypted line by WORD key",
                "--crypto [ WORD | PHRASE]");
    }

    @Override
    public void action() throws Exception
    {
        String key;

        // No value or exactly "WORD" selects the node password; "PHRASE" matches in any case, but
        // "WORD" matches only in exact case.
        if (getValues().isEmpty() ||
                (key = getValues().get(0)).equals("WORD"))
            key = "node.password";
        else if (key.equalsIgnoreCase("PHRASE"))
            key = "key.passphrase";
        else
            throw new UnsupportedOperationException(key + " is not supported!");

        PasswordCrypto.getInstance().run(key);
    }
}
