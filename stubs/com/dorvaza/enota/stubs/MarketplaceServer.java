// Part of the cloud replacement (CloudServer): the marketplace (MP_*) Pages that the app's own server
// would forward to Tokopedia / Shopee. Plain Java, in memory, per shop e-mail: the registered shops,
// their orders, products, categories, stock and prices, changed as the app asks, and the photos the app
// uploads, served by CloudServer's HttpServer at <its address>/img/<n>.png. Orders come in only
// through addOrder (a test's own seed call); categories through addKategori; products made on the platform, with
// their variants, through addProduct and addVarian. Replies are in the forms
// the callers parse (Marketplace*.java, mod/Utils.java BACKGROUNDCLOUD_* tasks).
package com.dorvaza.enota.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MarketplaceServer {

    public static class Order {
        public long id;
        public String invoice, paymentDate, buyer, recipient, phone, address, district = "", city = "", province = "",
                postalCode = "", agency = "", service = "", awb = "", rejectData = "";
        public int status = 220, shippingId;
        /** one row per product: {id, name, quantity, price} */
        public final List<Object[]> products = new ArrayList<>();
        public boolean paid;
    }

    /** A product as the platform lists it (MP_TOPED_LISTPRODUCT). */
    public static class Produk {
        public long id;
        public String nama = "", deskripsi = "", idKategori = "0", namaKategori = "";
        public int berat = 100;
        /** the category's parents, top first: {id, name} */
        public final List<String[]> indukKategori = new ArrayList<>();
        /** the photos' URLs in order, the first the cover */
        public final List<String> foto = new ArrayList<>();
        /** wholesale tiers: {min qty, max qty, price} */
        public final List<double[]> grosir = new ArrayList<>();
        /** variant levels, top first: the title, then the values; a value's option id is (level + 1) * 100 + its place here */
        public final List<List<String>> varian = new ArrayList<>();
        /** the variant children: stock and price in the shop's stok / harga under their id */
        public final List<Anak> anak = new ArrayList<>();
    }

    /** A variant child: its product id, its value's place at each level, its photo's URL ("" none). */
    public static class Anak {
        public long id;
        public int[] opsi;
        public String foto = "";
    }

    public static class MpShop {
        public String topedShopName = "", topedStatus = "", shopeeShopId = "", shopeeAccessToken = "",
                shopeeRefreshToken = "", kodeCabang = "";
        public final Map<Long, Order> orders = new LinkedHashMap<>();
        /** products as the app last sent them (MP_TOPED_EDITPRODUCT "Produk"), by IDProduk */
        public final Map<Long, String> products = new LinkedHashMap<>();
        public final Map<Long, Produk> listing = new LinkedHashMap<>();
        /** stock and sell price by IDProduk / IDChildren */
        public final Map<String, Double> stok = new HashMap<>(), harga = new HashMap<>();
        /** categories: {id, name, parent id} */
        public final List<String[]> kategori = new ArrayList<>();
        /** the URLs handed out for the photos the app uploaded */
        public final List<String> fotoUpload = new ArrayList<>();
    }

    public static final Map<String, MpShop> shops = new HashMap<>();
    /** the bytes of every kept photo, as sent; photo n is served at <server>/img/n.png */
    static final List<byte[]> isiFoto = new ArrayList<>();
    private static long nextProduk = 1000;

    public static synchronized MpShop shop(String email) {
        return shops.computeIfAbsent(email, e -> new MpShop());
    }

    public static synchronized void reset() {
        shops.clear();
        isiFoto.clear();
    }

    /** Tokopedia approved the shop's registration: its status becomes "P". */
    public static synchronized void approveToped(String email, String shopName) {
        MpShop s = shop(email);
        s.topedShopName = shopName;
        s.topedStatus = "P";
    }

    /** The seller finished the Shopee authorisation page: the shop gets its tokens; returns the link back to the app. */
    public static synchronized String authorizeShopee(String email, String shopId) {
        MpShop s = shop(email);
        s.shopeeShopId = shopId;
        // These tokens are made from the shop id and never expire or change. Shopee issues opaque
        // access and refresh tokens, and the access token expires after a few hours.
        s.shopeeAccessToken = "at-" + shopId;
        s.shopeeRefreshToken = "rt-" + shopId;
        return "enota://shopee?sid=" + shopId + "&_platform=Shopee";
    }

    /** A product already listed on the platform (made there, not from the app), with its photo's bytes. */
    public static synchronized Produk addProduct(String email, long id, String nama, String deskripsi, double harga, double stok,
                                                 String idKategori, String namaKategori, byte[] foto, double[]... grosir) {
        MpShop s = shop(email);
        Produk p = new Produk();
        p.id = id;
        p.nama = nama;
        p.deskripsi = deskripsi;
        p.idKategori = idKategori;
        p.namaKategori = namaKategori;
        p.foto.add(simpanFoto(foto));
        for (double[] g : grosir) p.grosir.add(g);
        s.listing.put(id, p);
        s.harga.put("" + id, harga);
        s.stok.put("" + id, stok);
        return p;
    }

    /** A variant child of a listed product (made on the platform): its value under each title, with its photo's bytes. */
    public static synchronized void addVarian(String email, long idProduk, String[] judul, long idAnak, String[] nilai,
                                              double harga, double stok, byte[] foto) {
        MpShop s = shop(email);
        Produk p = s.listing.get(idProduk);
        Anak a = anak(p, judul, nilai);
        a.id = idAnak;
        a.foto = simpanFoto(foto);
        s.stok.put("" + idAnak, stok);
        s.harga.put("" + idAnak, harga);
    }

    /** A new child of the product, its values put under the titles (a level or a value added where new). */
    static Anak anak(Produk p, String[] judul, String[] nilai) {
        Anak a = new Anak();
        a.opsi = new int[nilai.length];
        for (int i = 0; i < nilai.length; i++) {
            if (p.varian.size() <= i) p.varian.add(new ArrayList<>(java.util.Collections.singletonList(judul[i])));
            if (!p.varian.get(i).contains(nilai[i])) p.varian.get(i).add(nilai[i]);
            a.opsi[i] = p.varian.get(i).indexOf(nilai[i]);
        }
        p.anak.add(a);
        return a;
    }

    /** A buyer placed an order in the shop (status 220, ready to process). */
    public static synchronized Order addOrder(String email, long id, String invoice, String paymentDate, String recipient,
                                              String phone, String address, int shippingId, Object[]... products) {
        Order o = new Order();
        o.id = id;
        o.invoice = invoice;
        o.paymentDate = paymentDate;
        o.buyer = recipient;
        o.recipient = recipient;
        o.phone = phone;
        o.address = address;
        // Every order gets this province and city, and the courier and service below, whatever
        // address is given. On the platform these come from the buyer's own address and chosen
        // shipping.
        o.province = "Jawa Barat";
        o.city = "Bandung";
        o.shippingId = shippingId;
        o.agency = "Kurir";
        o.service = "Reguler";
        for (Object[] p : products) o.products.add(p);
        shop(email).orders.put(id, o);
        return o;
    }

    /** The platform changed an order by itself (buyer cancelled, delivered, finished, funds released). */
    public static synchronized void setStatus(String email, long id, int status, boolean paid) {
        Order o = shop(email).orders.get(id);
        o.status = status;
        o.paid = paid;
    }

    public static synchronized void addKategori(String email, String id, String nama, String parent) {
        shop(email).kategori.add(new String[]{id, nama, parent});
    }

    /** Keeps a photo's bytes; returns the URL the server serves them at. */
    static String simpanFoto(byte[] isi) {
        isiFoto.add(isi);
        return CloudServer.url.replace("/exec", "/img/" + (isiFoto.size() - 1) + ".png");
    }

    /** The photo at a path /img/<n>.png, or null. */
    static byte[] foto(String path) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/img/(\\d+)\\.png").matcher(path);
        return m.matches() && toInt(m.group(1)) < isiFoto.size() ? isiFoto.get(toInt(m.group(1))) : null;
    }

    static String handle(Map<String, String> p, String email) {
        String page = p.getOrDefault("Page", "");
        MpShop s = shop(email);
        Order o = s.orders.get(toLong(p.get("IDOrder")));
        switch (page) {
            case "MP_CEKSTATUS":
                return "{\"Status\":[" + CloudServer.json("Toped_ShopName", s.topedShopName, "Toped_Status", s.topedStatus,
                        "Shopee_ShopID", s.shopeeShopId, "Shopee_AccessToken", s.shopeeAccessToken,
                        "Shopee_RefreshToken", s.shopeeRefreshToken) + "]}";
            case "MP_UPDATEKODECABANG":
                s.kodeCabang = p.getOrDefault("KodeCabang", "");
                return "OK";
            case "MP_BACAKODECABANG":
                return "OK:" + s.kodeCabang;
            case "MP_TOPED_REGIS":
                if (p.getOrDefault("ShopName", "").trim().isEmpty()) return "ERR_SAVE";
                if (s.topedStatus.equals("U") && s.topedShopName.equals(p.get("ShopName"))) return "ERR_WAITING";
                s.topedShopName = p.get("ShopName").trim();
                if (!s.topedStatus.equals("P")) s.topedStatus = "U";
                return "OK:" + s.topedShopName + CloudServer.FLD + s.topedStatus;
            case "MP_TOPED_ORDERAN": {
                StringBuilder b = new StringBuilder("{\"data\":[");
                // Page 1 carries every order in the date range at once, and every other page is
                // empty. The platform splits a long list across pages by page size.
                if ("1".equals(p.get("hal"))) {
                    String dari = p.getOrDefault("TglDari", ""), sampai = p.getOrDefault("TglSampai", "") + "~";
                    for (Order x : s.orders.values())
                        if (x.paymentDate.compareTo(dari) >= 0 && x.paymentDate.compareTo(sampai) <= 0)
                            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(orderJson(x));
                }
                return b.append("]}").toString();
            }
            case "MP_TOPED_ACCEPTORDER":
                return pindah(o, 220, 400, "\"success\"");
            case "MP_TOPED_REJECTORDER":
                if (o != null && o.status == 220) o.rejectData = p.getOrDefault("Data", "");
                return pindah(o, o != null && o.status == 400 ? 400 : 220, 10, "\"success\"");
            case "MP_TOPED_REQUESTPICKUP":
                return pindah(o, 400, 450, o == null ? "" : "{\"order_id\":\"" + o.id + "\"}");
            case "MP_TOPED_UPDATEORDERSTATUS":
                if (o != null && (o.status == 400 || o.status == 520)) o.awb = p.getOrDefault("NoResi", "");
                return pindah(o, o != null && o.status == 520 ? 520 : 400, toInt(p.get("OrderStatus")), "\"success\"");
            case "MP_TOPED_CETAKLABEL":
                if (o == null) return header("404", "order not found") + "}";
                return "<html><head><title>Label</title></head><body><div><div><table><tr><td>" + o.invoice + "</td><td>" + o.recipient + "</td><td>" + o.address + "</td><td>" + o.agency + " - " + o.service
                        + "</td><td>" + o.awb + "</td></tr></table><span class=\"page-breaker\">&nbsp;</span></div></div></body></html>";
            case "MP_TOPED_SALDOHISTORY": {
                StringBuilder b = new StringBuilder("{\"data\":[");
                if ("1".equals(p.get("hal")))
                    for (Order x : s.orders.values())
                        if (x.paid) b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(CloudServer.json("invoice_ref_num", x.invoice));
                return b.append("]}").toString();
            }
            case "MP_TOPED_UPDATESTOK":
            case "MP_TOPED_UPDATEHARGAJUAL": {
                Map<String, Double> m = page.endsWith("STOK") ? s.stok : s.harga;
                String d = p.getOrDefault("Data", "{}").replaceAll("[{}\"\\s]", "");
                int n = 0;
                for (String kv : d.split(","))
                    if (kv.contains(":")) {
                        m.put(kv.substring(0, kv.indexOf(':')), Double.parseDouble(kv.substring(kv.indexOf(':') + 1)));
                        n++;
                    }
                return "OK:" + n;
            }
            case "MP_TOPED_UPLOADFOTO": {
                // Foto: the photos as base64 of their bytes; each is kept and its URL handed back
                StringBuilder b = new StringBuilder("{\"data\":[");
                try {
                    org.json.JSONArray f = new org.json.JSONArray(p.getOrDefault("Foto", "[]"));
                    for (int i = 0; i < f.length(); i++) {
                        s.fotoUpload.add(simpanFoto(java.util.Base64.getMimeDecoder().decode(f.getString(i))));
                        b.append(i == 0 ? "" : ",").append(CloudServer.json("OriginalURL", s.fotoUpload.get(s.fotoUpload.size() - 1)));
                    }
                } catch (org.json.JSONException e) {
                    return "ERR:" + e.getMessage();
                }
                return b.append("]}").toString();
            }
            case "MP_TOPED_EDITPRODUCT": {
                String produk = p.getOrDefault("Produk", "{}");
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"IDProduk\":(-?\\d+)").matcher(produk);
                long id = m.find() ? Long.parseLong(m.group(1)) : 0;
                if (id <= 0) {
                    id = ++nextProduk;
                    produk = m.find(0) ? produk.replaceFirst("\"IDProduk\":-?\\d+", "\"IDProduk\":" + id) : produk;
                }
                // a product the platform lists that the app sends for the first time is being linked: the item takes the
                // listing's own stock and price (Marketplace_InputBarang bMPStok / bMPPrice), so they stay as listed
                boolean tautan = s.listing.containsKey(id) && !s.products.containsKey(id);
                try {
                    org.json.JSONObject j = new org.json.JSONObject(produk);
                    s.products.put(id, produk);
                    Produk x = s.listing.computeIfAbsent(id, k -> new Produk());
                    x.id = id;
                    // Mode 0 (UPDATE_ALL) sends the whole listing; 1 only its wholesale tiers
                    if (toInt(p.get("Mode")) == 0) {
                        org.json.JSONObject kat = j.getJSONObject("Toped").getJSONObject("Kategori");
                        x.nama = j.getString("Nama");
                        x.deskripsi = j.getString("Deskripsi");
                        x.berat = j.getJSONObject("DetailPengiriman").getInt("Berat");
                        x.idKategori = kat.getString("ID");
                        x.namaKategori = kat.getString("Nama");
                        x.indukKategori.clear();
                        org.json.JSONArray a = kat.optJSONArray("Induk");
                        for (int i = 0; a != null && i < a.length(); i++)
                            x.indukKategori.add(new String[]{a.getJSONObject(i).getString("ID"), a.getJSONObject(i).getString("Nama")});
                        a = j.optJSONArray("Foto");
                        // a platform product keeps at least one photo: an edit that sends none leaves them as they are
                        if (a != null && a.length() > 0) x.foto.clear();
                        for (int i = 0; a != null && i < a.length(); i++) x.foto.add(a.getJSONObject(i).getString("OriginalURL"));
                        if (!tautan) {
                            s.stok.put("" + id, toDouble(p.get("Stok")));
                            s.harga.put("" + id, toDouble(p.get("HargaSatuan")));
                        }
                    }
                } catch (org.json.JSONException e) {
                    return "ERR:" + e.getMessage();
                }
                // the wholesale tiers as sent: [{"QtyMin":..,"QtyMax":..,"HargaSatuan":..}]
                s.listing.get(id).grosir.clear();
                java.util.regex.Matcher g = java.util.regex.Pattern.compile("\"QtyMin\":([\\d.]+),\"QtyMax\":([\\d.]+),\"HargaSatuan\":([\\d.]+)")
                        .matcher(p.getOrDefault("HargaGrosir", ""));
                while (g.find())
                    s.listing.get(id).grosir.add(new double[]{Double.parseDouble(g.group(1)), Double.parseDouble(g.group(2)), Double.parseDouble(g.group(3))});
                return "OK:" + produk;
            }
            case "MP_TOPED_UPLOADVARIAN": {
                // each variant row becomes a child product with its own stock and price: Toped.Varian [{NamaVarian, IDChildren}];
                // the children's photos are those sent for their first value (Foto [{NamaVarian, Foto base64}])
                try {
                    org.json.JSONObject produk = new org.json.JSONObject(p.getOrDefault("Produk", "{}"));
                    org.json.JSONObject toped = produk.getJSONObject("Toped"), judul = produk.optJSONObject("Varian");
                    org.json.JSONArray detail = new org.json.JSONArray(p.getOrDefault("Detail", "[]")), anak = new org.json.JSONArray(),
                            foto = new org.json.JSONArray(p.getOrDefault("Foto", "[]"));
                    Map<String, String> fotoVarian = new HashMap<>();
                    for (int i = 0; i < foto.length(); i++)
                        fotoVarian.put(foto.getJSONObject(i).getString("NamaVarian"),
                                simpanFoto(java.util.Base64.getMimeDecoder().decode(foto.getJSONObject(i).getString("Foto"))));
                    Produk x = s.listing.computeIfAbsent(toped.getLong("IDProduk"), k -> new Produk());
                    x.varian.clear();
                    x.anak.clear();
                    String[] j = {judul == null ? "" : judul.optString("JudulVarian1"), judul == null ? "" : judul.optString("JudulVarian2")};
                    for (int i = 0; i < detail.length(); i++) {
                        org.json.JSONObject d = detail.getJSONObject(i);
                        long id = ++nextProduk;
                        String v2 = d.optString("Varian2");
                        anak.put(new org.json.JSONObject().put("NamaVarian", d.getString("Varian1") + (v2.isEmpty() ? "" : "," + v2)).put("IDChildren", id));
                        Anak a = anak(x, j, v2.isEmpty() ? new String[]{d.getString("Varian1")} : new String[]{d.getString("Varian1"), v2});
                        a.id = id;
                        a.foto = fotoVarian.getOrDefault(d.getString("Varian1"), "");
                        s.stok.put("" + id, d.getDouble("Stok"));
                        s.harga.put("" + id, d.getDouble("HargaSatuan"));
                    }
                    toped.put("Varian", anak);
                    s.products.put(toped.getLong("IDProduk"), produk.toString());
                    return "OK:" + produk;
                } catch (org.json.JSONException e) {
                    return "ERR:" + e.getMessage();
                }
            }
            case "MP_TOPED_LISTPRODUCT": {
                StringBuilder b = new StringBuilder("{\"data\":[");
                if (toInt(p.get("hal")) <= 1)
                    for (Produk x : s.listing.values()) b.append(b.length() == 9 ? "" : ",").append(produkJson(s, x));
                return b.append("]}").toString();
            }
            case "MP_TOPED_GETPRODUCT": {
                Produk x = s.listing.get(toLong(p.get("IDProduk")));
                return "{\"data\":[" + (x == null ? "" : produkJson(s, x)) + "]}";
            }
            case "MP_TOPED_GETPRODUCTVARIANT": {
                // the levels with their options {id, value}, and each child with its stock, price, options and photo
                Produk x = s.listing.get(toLong(p.get("IDProduk")));
                if (x == null) return "{\"data\":{\"parent_id\":\"\",\"variant\":[],\"children\":[]}}";
                StringBuilder b = new StringBuilder("{\"data\":{\"parent_id\":").append(x.anak.isEmpty() ? "\"\"" : "" + x.id).append(",\"variant\":[");
                for (int i = 0; i < x.varian.size(); i++) {
                    b.append(i == 0 ? "" : ",").append("{\"name\":").append(CloudServer.q(x.varian.get(i).get(0))).append(",\"option\":[");
                    for (int k = 1; k < x.varian.get(i).size(); k++)
                        b.append(k == 1 ? "" : ",").append("{\"id\":").append((i + 1) * 100 + k).append(",\"value\":")
                                .append(CloudServer.q(x.varian.get(i).get(k))).append("}");
                    b.append("]}");
                }
                b.append("],\"children\":[");
                for (Anak a : x.anak) {
                    b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"product_id\":").append(a.id)
                            .append(",\"price\":").append(s.harga.getOrDefault("" + a.id, 0.0)).append(",\"stock\":").append(s.stok.getOrDefault("" + a.id, 0.0))
                            .append(",\"option_ids\":[");
                    for (int i = 0; i < a.opsi.length; i++) b.append(i == 0 ? "" : ",").append((i + 1) * 100 + a.opsi[i]);
                    b.append("],\"picture\":").append(CloudServer.json("original", a.foto)).append("}");
                }
                return b.append("]}}").toString();
            }
            case "MP_TOPED_KATEGORI":
                return "{\"data\":{\"categories\":" + kategori(s, "") + "}}";
            default:
                return "ERR_PAGE";
        }
    }

    /** A product as MP_TOPED_LISTPRODUCT and MP_TOPED_GETPRODUCT give it. */
    static String produkJson(MpShop s, Produk x) {
        String slug = x.nama.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        // The "url" is built on a fixed example host from the shop name and a slug of the product
        // name, not a link the platform gives.
        return "{\"basic\":{\"productID\":" + x.id + ",\"name\":" + CloudServer.q(x.nama) + ",\"shortDesc\":" + CloudServer.q(x.deskripsi)
                + ",\"condition\":1,\"childCategoryID\":" + x.idKategori + "}"
                + ",\"other\":" + CloudServer.json("url", "https://tokopedia.example/" + s.topedShopName + "/" + slug)
                + ",\"weight\":{\"value\":" + x.berat + "}"
                + ",\"stock\":{\"value\":" + s.stok.getOrDefault("" + x.id, 0.0) + "}"
                + ",\"price\":{\"value\":" + s.harga.getOrDefault("" + x.id, 0.0) + "}"
                + ",\"wholesale\":" + grosirJson(x) + ",\"categoryTree\":" + kategoriTree(x)
                + ",\"pictures\":" + fotoJson(x) + ",\"variant\":{\"isParent\":" + !x.anak.isEmpty() + "}}";
    }

    /** Moves an order from one status to another in the Tokopedia reply form: {"header":{..},"data":..}. */
    static String pindah(Order o, int dari, int ke, String data) {
        if (o == null) return header("404", "order not found") + "}";
        if (o.status != dari) return header("400", "order status " + o.status) + "}";
        o.status = ke;
        return "{\"header\":{},\"data\":" + data + "}";
    }

    static String header(String code, String msg) {
        return "{\"header\":" + CloudServer.json("error_code", code, "reason", msg, "messages", msg);
    }

    static String grosirJson(Produk x) {
        StringBuilder b = new StringBuilder("[");
        for (double[] g : x.grosir)
            b.append(b.length() == 1 ? "" : ",").append("{\"minQuantity\":").append(g[0]).append(",\"maxQuantity\":").append(g[1])
                    .append(",\"price\":{\"value\":").append(g[2]).append("}}");
        return b.append("]").toString();
    }

    /** The product's category with its parents, top first: [{"id":..,"name":..}, ..]. */
    static String kategoriTree(Produk x) {
        StringBuilder b = new StringBuilder("[");
        for (String[] k : x.indukKategori) b.append("{\"id\":").append(k[0]).append(",\"name\":").append(CloudServer.q(k[1])).append("},");
        return b.append("{\"id\":").append(x.idKategori).append(",\"name\":").append(CloudServer.q(x.namaKategori)).append("}]").toString();
    }

    /** The product's photos, each at the URL it is served from: [{"ThumbnailURL":..,"OriginalURL":..}]. */
    static String fotoJson(Produk x) {
        StringBuilder b = new StringBuilder("[");
        for (String u : x.foto) b.append(b.length() == 1 ? "" : ",").append(CloudServer.json("ThumbnailURL", u, "OriginalURL", u));
        return b.append("]").toString();
    }

    /** The category tree under one parent: [{"id":..,"name":..,"child":[..]}], "child" only where there are children. */
    static String kategori(MpShop s, String parent) {
        StringBuilder b = new StringBuilder("[");
        for (String[] k : s.kategori)
            if (k[2].equals(parent)) {
                String child = kategori(s, k[0]);
                b.append(b.length() == 1 ? "" : ",").append("{\"id\":").append(k[0]).append(",\"name\":").append(CloudServer.q(k[1]))
                        .append(child.equals("[]") ? "" : ",\"child\":" + child).append("}");
            }
        return b.append("]").toString();
    }

    static String orderJson(Order o) {
        StringBuilder pr = new StringBuilder("[");
        double total = 0;
        for (Object[] x : o.products) {
            pr.append(pr.length() == 1 ? "" : ",").append("{\"id\":").append(x[0]).append(",\"name\":").append(CloudServer.q("" + x[1]))
                    .append(",\"quantity\":").append(x[2]).append(",\"price\":").append(x[3]).append("}");
            total += ((Number) x[2]).doubleValue() * ((Number) x[3]).doubleValue();
        }
        // Both deadlines are pinned to 23:59 UTC on the payment date, taken from its first ten
        // characters, rather than set by the platform from the order.
        String dl = o.paymentDate.substring(0, 10) + "T23:59:00Z";
        return "{\"order_id\":" + o.id + ",\"invoice_ref_num\":" + CloudServer.q(o.invoice) + ",\"order_status\":" + o.status
                + ",\"payment_date\":" + CloudServer.q(o.paymentDate)
                + ",\"buyer\":" + CloudServer.json("name", o.buyer)
                + ",\"recipient\":{\"name\":" + CloudServer.q(o.recipient) + ",\"phone\":" + CloudServer.q(o.phone) + ",\"address\":"
                + CloudServer.json("address_full", o.address, "district", o.district, "city", o.city, "province", o.province,
                "postal_code", o.postalCode) + "}"
                + ",\"logistics\":{\"shipping_id\":" + o.shippingId + ",\"shipping_agency\":" + CloudServer.q(o.agency)
                + ",\"service_type\":" + CloudServer.q(o.service) + "}"
                + ",\"shipment_fulfillment\":" + CloudServer.json("accept_deadline", dl, "confirm_shipping_deadline", dl)
                + ",\"custom_fields\":" + CloudServer.json("awb", o.awb)
                + ",\"amt\":{\"ttl_product_price\":" + total + "}"
                + ",\"products\":" + pr.append("]") + "}";
    }

    static long toLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    static int toInt(String s) {
        return (int) toLong(s);
    }

    static double toDouble(String s) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
    }
}
