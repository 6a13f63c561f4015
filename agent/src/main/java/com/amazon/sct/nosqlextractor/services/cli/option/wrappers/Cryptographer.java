/*
 * Maps the -cr/--crypto option to an encryption run for one settings key. Only the first value
 * picks the key, and any extra values are ignored.
 */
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
        // An unknown value throws UnsupportedOperationException, which process turns into exit
        // code 4.
        String key;

        // No value or "WORD" selects the node password, "PHRASE" the key passphrase, in any case.
        if (getValues().isEmpty() ||
                (key = getValues().get(0)).equalsIgnoreCase("WORD"))
            key = "node.password";
        else if (key.equalsIgnoreCase("PHRASE"))
            key = "key.passphrase";
        else
            throw new UnsupportedOperationException(key + " is not supported!");

        // Receives the settings key name, not the word the user typed.
        PasswordCrypto.getInstance().run(key);
    }
}
