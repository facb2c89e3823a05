// Stand-in for the app's server: the shape of its seed data file seed.json (promotions, prices, payment methods,
// coupons, games, scores, other phones and the SMS rules). Promotion dates are offsets in days from the load.
package standin.server;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

class Seed {

    Map<String, Integer> sms;      // start, re, fb, fb_max, wu, wu_max, ad, ad_max
    int video_step;                // free-recharge progress per video
    float moreinfo_from;           // from this price the card holder is asked for
    float code_from;               // from this price a code by email and a card photo are asked for
    Map<String, String> info;
    List<Price> prices;
    List<Method> methods;
    List<Cupon> cupones;
    List<Promo> promotions;
    List<String> games;
    List<Score> scores;
    List<Holder> devices;

    static class Price {
        String id;
        float retail_price;
        int top_up_value;
        int promotion;
        int promotion_extra;
        int promo_extra;
        String top_up_currency;
        int free;

        int received() {
            if (promotion > 0) return top_up_value * 2;
            if (promotion_extra > 0) return top_up_value + promo_extra;
            return top_up_value;
        }
    }

    static class Method {
        int id;
        int type;                  // 1: fee is a fraction of the price; else a fixed amount
        float fee;
        String description;
        boolean paypal;
    }

    static class Cupon {
        String code;
        int discount;              // percent
    }

    static class Promo {
        String id;
        String title;
        String description;
        String code;
        String logo_android;
        String action_button;
        String call2action;
        String share_text;
        String share_image;
        String share_url;
        String kind;               // url, share_fb, ad, rate or game: the step the first join answers
        String url;
        String msg;
        int start_days;
        int end_days;
        Map<String, String> data;
        transient long start;
        transient long end;
    }

    static class Score {
        String game;
        String player;
        String name;
        int score;
    }

    static class Holder {
        String id;
        String name;
        String mobile;
        String country;
        int saldo_sms;
    }

    /** Turns the day offsets into dates: a promotion starts at 00:00:00 of its first day and ends at 23:59:59 of its last. */
    void load() {
        for (Promo p : promotions) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, p.start_days);
            p.start = cal.getTimeInMillis();
            cal.add(Calendar.DATE, p.end_days - p.start_days + 1);
            p.end = cal.getTimeInMillis() - 1000;
        }
    }
}
