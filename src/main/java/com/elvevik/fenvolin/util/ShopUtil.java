/*
 * Maps shop type names to integer type codes and fills Android view rows with grade and service
 * icons for those types. getShopType turns a trimmed name into a code, which the setters,
 * getBuyTitle and shouldShowShopService branch on. Grade rows come from getGradeDrawable and
 * getGradeDrawableCount, which split a numeric grade into a five-level group icon and a repeat
 * count. Service rows read a digit string in which '1' at certain one-based positions turns on the
 * icon at the same index in SERVICE_TAOBAO or SERVICE_TMALL.
 */
package com.elvevik.fenvolin.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvolin.star.R;

import java.util.ArrayList;
import java.util.List;

public class ShopUtil {

    /**
     * Names compared exactly by getShopType after trimming; each maps to the type code with the
     * same stem below.
     */
    private static String TAOBAO_STR = "淘宝";
    private static String TMALL_STR = "天猫";
    private static String JINGDONG_STR = "京东商城";
    private static String DANGDANG_STR = "当当网";
    private static String YIHAOSHANGCHENG_STR = "一号商城";
    private static String SUNING_STR = "苏宁易购";
    private static String YAMAXUN_STR = "亚马逊";
    private static String YIHAODIAN_STR = "一号店";
    private static String WOMAI_STR ="我买网";
    private static String OKBUY_STR ="好乐买";
    private static String VANCEL_STR ="凡客诚品";
    private static String WEIPIN_STR ="唯品会";
    private static String MENGBASHA_STR ="梦芭莎";

    /**
     * Type codes returned by getShopType and switched on by getBuyTitle; TAOBAO is also the
     * fallback for unknown names.
     */
    public static final int TAOBAO = 1;
    public static final int TMALL = 2;
    public static final int JINGDONG = 3;
    public static final int DANGDANG = 4;
    public static final int YIHAOSHANGCHENG = 5;
    public static final int SUNING = 6;
    public static final int YAMAXUN = 7;
    public static final int YIHAODIAN = 8;
    public static final int WOMAI = 9;
    public static final int OKBUY = 10;
    public static final int VANCEL = 11;
    public static final int WEIPIN = 12;
    public static final int MENGBASHA = 13;

    /**
     * getShopType never returns this value, and getBuyTitle gives it the default title.
     */
    public static final int SHOP_TYPE_EXTEND = 14;

    public static String ALL_STR = "全部";

    /**
     * Index i pairs with position i in the Taobao position arrays {15, 17, 2, 12, 6}, so
     * reordering either array breaks the pairing.
     */
    public static final int[] SERVICE_TAOBAO = {R.drawable.mlg_business_guarantees_xfzba,
            R.drawable.mlg_business_guarantees_jinpai, R.drawable.mlg_seven,
            R.drawable.mlg_business_guarantees_creditcard, R.drawable.mlg_business_guarantees_huodaofukuan};

    /**
     * Index i pairs with position i in the Tmall position arrays {14, 2, 12, 6}.
     */
    public static final int[] SERVICE_TMALL = {R.drawable.mlg_business_guarantees_tmall_zhengpin,
            R.drawable.mlg_business_guarantees_tmall_7tth, R.drawable.mlg_business_guarantees_creditcard,
            R.drawable.mlg_business_guarantees_huodaofukuan};

    /**
     * Only TAOBAO has grades; for any other type the container, its children and its visibility
     * stay as they were.
     */
    public static void setShopGrade(int shopType, int shopGrade, ViewGroup imgViewContainer) {
        if (shopType == TAOBAO) {
            // Set before filling the row, so the GONE that setTaobaoShopLevel sets when the grade
            // yields no icons stands.
            imgViewContainer.setVisibility(View.VISIBLE);
            setTaobaoShopLevel(shopGrade, imgViewContainer);
        }
    }

    /**
     * The container is cleared only for TAOBAO and TMALL; for other types its old icons stay.
     */
    public static void setShopService(int shopType, String shopServices, ViewGroup serviceViewContainer) {
        if (shopType == TAOBAO) {
            serviceViewContainer.removeAllViews();
            setTaoboShopService(shopServices, serviceViewContainer);
        } else if (shopType == TMALL) {
            serviceViewContainer.removeAllViews();
            setTmallShopService(shopServices, serviceViewContainer);
        }
    }

    /**
     * 淘宝店铺等级
     * 
     * @param shopGrade
     * @param viewParent
     */
    public static void setTaobaoShopLevel(int shopGrade, ViewGroup viewParent) {
        // Cleared first so that binding the same container again does not stack icons.
        viewParent.removeAllViews();
        // Example: grade 7 gives group (7+4)/5 = 2, the blue icon, and count (7-1)%5+1 = 2, so two
        // blue icons are added.
        int drawable = getGradeDrawable(shopGrade);
        int drawableCount = getGradeDrawableCount(shopGrade);
        // Grades at or below zero give a count at or below zero, so the row is hidden; this method
        // never sets VISIBLE itself, which is why setShopGrade does.
        if (drawableCount <= 0) {
            viewParent.setVisibility(View.GONE);
        } else {
            Context ctx = viewParent.getContext();
            for (int i = 0; i < drawableCount; i++) {
                ImageView imgView = new ImageView(ctx);
                imgView.setImageResource(drawable);
                // A right padding of 3dp, converted to pixels, spaces the repeated icons.
                imgView.setPadding(0, 0, AppUtil.DensityUtil.dip2px(ctx, 3.0F), 0);
                viewParent.addView(imgView);
            }
        }
    }

    /**
     * 淘宝店铺服务
     * 
     * @param shopService
     * @param viewParent
     */
    public static void setTaoboShopService(String shopService, ViewGroup viewParent) {
        viewParent.removeAllViews();
        if (!TextUtils.isEmpty(shopService)) {
            // One-based positions into the flag string, read with charAt(position - 1); the length
            // check skips positions past the end, so a short string just shows fewer icons.
            // Example: "01" lights only position 2, which is index 2 here and so
            // SERVICE_TAOBAO[2].
            int[] shopServices = {15, 17, 2, 12, 6};
            for (int i = 0; i < shopServices.length; i++) {
                if (shopService.length() >= shopServices[i] && shopService.charAt(shopServices[i] - 1) == '1') {
                    ImageView imgView = new ImageView(viewParent.getContext());
                    imgView.setImageResource(SERVICE_TAOBAO[i]);
                    imgView.setPadding(0, 0, AppUtil.DensityUtil.dip2px(AppUtil.getAppContext(), 3.0F), 0);
                    viewParent.addView(imgView);
                }
            }
        }
    }

    /**
     * 天猫店铺服务
     * 
     * @param shopService
     * @param viewParent
     */
    public static void setTmallShopService(String shopService, ViewGroup viewParent) {
        viewParent.removeAllViews();
        // Requires a non-null string of at least 14 characters, because each position is read with
        // charAt without a length check; these icons get no padding.
        int[] shopServices = {14, 2, 12, 6};
        for (int i = 0; i < shopServices.length; i++) {
            if (shopService.charAt(shopServices[i] - 1) == '1') {
                ImageView imgView = new ImageView(viewParent.getContext());
                imgView.setImageResource(SERVICE_TMALL[i]);
                viewParent.addView(imgView);
            }
        }
    }

    public static int getShopType(String shopTypeStr) {
        // Starts at TAOBAO, so null, empty or unrecognised names all yield TAOBAO; matching is
        // exact after trim, with no case folding.
        int shoptype = TAOBAO;
        if(!TextUtils.isEmpty(shopTypeStr)){
            String shopTypeTmp = shopTypeStr.trim();
            if(TAOBAO_STR.equals(shopTypeTmp)){
                shoptype = TAOBAO;
            }else if(TMALL_STR.equals(shopTypeTmp)){
                shoptype = TMALL;
            }else if(DANGDANG_STR.equals(shopTypeTmp)){
                shoptype = DANGDANG;
            }else if(YIHAOSHANGCHENG_STR.equals(shopTypeTmp)){
                shoptype = YIHAOSHANGCHENG;
            }else if(JINGDONG_STR.equals(shopTypeTmp)){
                shoptype = JINGDONG;
            }else if(SUNING_STR.equals(shopTypeTmp)){
                shoptype = SUNING;
            }else if(YIHAODIAN_STR.equals(shopTypeTmp)){
                shoptype = YIHAODIAN;
            }else if(WOMAI_STR.equals(shopTypeTmp)){
                shoptype = WOMAI;
            }else if(VANCEL_STR.equals(shopTypeTmp)){
                shoptype = VANCEL;
            }else if(WEIPIN_STR.equals(shopTypeTmp)){
                shoptype = WEIPIN;
            }else if(YAMAXUN_STR.equals(shopTypeTmp)){
                shoptype = YAMAXUN;
            }else if(OKBUY_STR.equals(shopTypeTmp)){
                shoptype = OKBUY;
            }else if(MENGBASHA_STR.equals(shopTypeTmp)){
                shoptype = MENGBASHA;
            }
        }
        return shoptype;
    }

    public static String getBuyTitle(int shopType) {
        // Fallback title for any code not listed, including SHOP_TYPE_EXTEND.
        String title = "网上商城";
        switch (shopType) {
            case TAOBAO:
            case TMALL:
                title = "手机淘宝网";
                break;
            case JINGDONG:
                title = "京东商城";
                break;
            // These three types share one title.
            case DANGDANG:
            case YIHAODIAN:
            case YIHAOSHANGCHENG:
                title = "一号店";
                break;
            case YAMAXUN:
                title = "亚马逊";
                break;
            case SUNING:
                title = "苏宁";
                break;
            case WOMAI:
                title = "我买网";
                break;
            case OKBUY:
                title = "好乐买";
                break;
            case VANCEL:
                title = "凡客诚品";
                break;
            case WEIPIN:
                title = "唯品会";
                break;
            case MENGBASHA:
                title = "梦芭莎";
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * Number of grade levels per icon group; getGradeDrawable and getGradeDrawableCount both
     * depend on it.
     */
    private static final int step = 5;

    /**
     * 判断店铺等级
     * 
     * @param level 用户等级的具体分值
     * @return 皇冠、红心、还是钻组
     */
    public static int getGradeDrawable(int level) {
        int group = 0;

        // Ceiling division: levels 1 to 5 give group 1, 6 to 10 group 2, up to 16 to 20 group 4.
        // Levels below 1 and above 20 give a group outside 1 to 4, and so the drawable 0.
        group = (level + step - 1) / step;

        switch (group) {
            case 1:
                return R.drawable.mlg_s_red_1;

            case 2:
                return R.drawable.mlg_s_blue_1;

            case 3:
                return R.drawable.mlg_s_cap_1;

            case 4:
                return R.drawable.mlg_s_crown_1;
            default:
                return 0;

        }
    }

    /**
     * 判断店铺等级的显示数目
     * 
     * @param level 用户等级
     * @return 需要显示的等级数
     */
    public static int getGradeDrawableCount(int level) {
        int count = 0;
        // Shifting to zero-based makes the count cycle 1 to 5 within each group: level 5 gives
        // 4%5+1 = 5, and level 6 gives 5%5+1 = 1. For level 0, Java's remainder of -1 is -1, so
        // the count is 0.
        level--;
        count = level % step;

        return count + 1;
    }

    /**
     * 返回店铺六维服务
     * 
     * @param isTmall
     * @param shopServices
     */
    public static int[] getShopServices(boolean isTmall, String shopServices) {
        // Uses the same position-to-icon pairing as the two setters but returns resource IDs
        // instead of building views. The string must be non-null and long enough for every
        // position read, 17 characters otherwise or 14 for Tmall, since charAt is not guarded.
        List<Integer> serviceList = new ArrayList<Integer>(5);

        if (isTmall) {
            int[] servicePositions = {14, 2, 12, 6};
            for (int i = 0; i < servicePositions.length; i++) {
                if (shopServices.charAt(servicePositions[i] - 1) == '1') {
                    serviceList.add(SERVICE_TMALL[i]);
                }
            }
        } else {
            int[] servicePositions = {15, 17, 2, 12, 6};
            for (int i = 0; i < servicePositions.length; i++) {
                if (shopServices.charAt(servicePositions[i] - 1) == '1') {
                    serviceList.add(SERVICE_TAOBAO[i]);
                }
            }
        }
        // Copies the boxed list into a primitive array; an empty result is a zero-length array,
        // never null.
        if (serviceList.size() > 0) {
            int[] r = new int[serviceList.size()];
            for (int i = 0; i < serviceList.size(); i++) {
                r[i] = serviceList.get(i);
            }
            return r;
        } else {
            return new int[0];
        }
    }

    /**
     * 查看时候显示六维
     * 
     * @param shopType
     * @param isSelfShop
     */
    public static boolean shouldShowShopService(String shopType, boolean isSelfShop) {
        // Because getShopType falls back to TAOBAO, a null, empty or unknown type string returns
        // true; JINGDONG shows services only when isSelfShop is false.
        int type = getShopType(shopType);
        return type == TAOBAO || type == TMALL || (type == JINGDONG && !isSelfShop);
    }
}
