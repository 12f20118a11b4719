package cz.calnora.eet.babisjevul;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Pomocnik k uctum
 *
 */
public class SellersHelper {

    static private SellersHelper instance;          // singleton

    private Sellers sellers;


    // hide constructor
    private SellersHelper(){

    }


    /**
     * Sigleton
     *
     * @return
     */
    public static SellersHelper getInstance(Context context){
        if(instance == null){
            instance = new SellersHelper();

            // init sellers
            instance.loadSellers(context);

        }

        // set / update Admin PIN
        instance.sellers.list.get(0).pin = Configuration.getPinAdministrator(context);

        return instance;
    }


    /**
     * Nacti ucty z konfigurace, pri chybe nebo prazdnem seznamu zaloz Admina
     */
    private void loadSellers(Context context){

        // init sellers from config
        String sSellers = Configuration.getSellers(context);

        // init out list
        try {
            Gson gson = new Gson();
            sellers = gson.fromJson(sSellers, Sellers.class);
        }
        catch (Exception e){
        }

        // something went wrong ? ...
        if(sellers == null || sellers.list == null || sellers.list.isEmpty()){
            sellers = new Sellers();
            // -1 so the first add() yields id 0.
            sellers.lastId = -1;
            sellers.list = new ArrayList<Seller>();

            // add first Admin
            add(context, "Admin", "");
        }
    }

    public Sellers getSellers(){
        return this.sellers;
    }






    /**
     * Getting user
     *
     * @param id
     * @return
     */
    public Seller getSellerById(int id){
        for (Seller seller : sellers.list){
            if(seller.id == id){
                return seller;
            }
        }
        return null;
    }


    /**
     * Vrat jmeno podle ID uzivatele
     *
     * @param id
     * @return
     */
    public String getNameById(int id){
        Seller seller = getSellerById(id);
        return seller != null ? seller.name : "";
    }


    /**
     * Get user by pin
     *
     * @param pin
     * @return
     */
    public Seller getSellerByPin(String pin){
        // A seller with a null PIN throws here; the first match wins if PINs repeat.
        for (Seller seller : sellers.list){

            if(seller.pin.equals(pin)){
                return seller;
            }
        }
        return null;
    }



    /**
     * Edita pokladnika
     *
     * @param context
     * @param id
     * @param name
     * @param pin
     */
    public void edit(Context context, int id, String name, String pin){

        Seller seller = getSellerById(id);

        if(seller != null){
            seller.name = name;
            seller.pin = pin;
            save(context);
        }
    }


    /**
     * Pridani pokladnika
     *
     */
    public int add(Context context, String name, String pin){

        sellers.lastId++;
        Seller seller = new Seller();
        seller.id = sellers.lastId;
        seller.name = name;
        seller.pin = pin;

        sellers.list.add(seller);

        save(context);

        return sellers.lastId;
    }


    private void save(Context context){
        Gson gson = new Gson();
        String json = gson.toJson(sellers, Sellers.class);
        Configuration.setSellers(context, json);
    }
}
