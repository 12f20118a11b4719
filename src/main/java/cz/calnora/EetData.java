/*
 * Groups the values of one record into four inner objects created with the owning EetData: header
 * flags, per-sale fields, fixed fields and signing configuration. Apart from the keystore, every
 * value is kept as a String.
 */
package cz.calnora;

import java.security.KeyStore;

public class EetData {

    public Hlavicka hlavicka = new Hlavicka ();

    public TrzbaVar trzba_var = new TrzbaVar ();

    public TrzbaFix trzba_fix = new TrzbaFix ();

    public ConfigFix configFix = new ConfigFix ();

    public class Hlavicka {
        public String overeni = "false";
        public String prvni_zaslani = "true";
    }


    public class TrzbaVar {
        // -- data vyplnovana individualne pro kazdou trzbu
        public String porad_cis;
        /**
         * These fields have no defaults and stay null until the caller fills them.
         */
        public String dat_trzby;
        public String celk_trzba;
        public String zakl_nepodl_dph;

        public String zakl_dan1;
        public String zakl_dan2;
        public String zakl_dan3;
        public String dan1;
        public String dan2;
        public String dan3;
        public String pouzit_zboz1;
        public String pouzit_zboz2;
        public String pouzit_zboz3;

    }


    public class TrzbaFix {
        public String rezim ="0";
        public String dic_popl ="CZ1212121218";
        public String id_provoz ="1";
        public String id_pokl ="Q-126-R";
    }

    public class ConfigFix {

        /**
         * Null until a keystore is assigned.
         */
        public KeyStore keystore; // -- keystore aktualne pouzity
        public String cert_pass="eet"; // heslo pro certifikat
    }

}
