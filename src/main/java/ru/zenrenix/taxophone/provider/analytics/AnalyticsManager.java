/*
 * Builds analytics events from the app's current state and hands them to the static
 * AnalyticsEvents reporters. Each public method reads what it needs at call time from other
 * singletons: services, crew groups, the payment tracking controller, orders, referrals and
 * address search. storeValue and applyConfig go to AnalyticsInit instead. The class keeps no state
 * besides its singleton reference, so two calls can report different values if that state changes
 * in between. reportState, reportStatistics and trackRouteReport build the same payment and
 * selection snapshot and differ only in the event and trailing argument.
 */
package ru.zenrenix.taxophone.provider.analytics;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.analytics.metrica.AnalyticsEvents;
import ru.zenrenix.taxophone.provider.analytics.metrica.AnalyticsInit;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.provider.config.model.ProviderConfig;
import ru.zenrenix.taxophone.provider.convert.CrewManager;
import ru.zenrenix.taxophone.provider.crew.CrewGroupManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.address.SearchProvider;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.order.model.OrderDraft;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;

public class AnalyticsManager {

    /**
     * Created lazily by getInstance and read there without locking once set.
     */
    private static AnalyticsManager instance;

    // Label of the current address source as sent to analytics
    private String getProviderName() {
        // Any address source without a case of its own falls through to the default and is
        // labelled "unrecognized".
        switch (SearchProvider.getInstance().getAddressSource()) {

            case YANDEX:
                return "yandex";

            case LOCAL:
                return "local_db";

            case TAXI_MASTER:
                return "tm";

            case GOOGLE:
                return "google";

            case DOUBLE_GIS:
                return "2gis";

            default:
                return "unrecognized";
        }
    }

    /**
     * Double-checked creation. The outer null check skips the lock once the instance exists. The
     * inner check stops two threads that both saw null from each building an instance.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null)
                    instance = new AnalyticsManager();
            }
        }

        return instance;
    }

    /**
     * This and the other one-line track methods read no state and pass nothing on. Each forwards
     * to a single parameterless AnalyticsEvents reporter, so the event sent is set by the callee
     * named here.
     */
    public void trackOrderAccepted() {
        AnalyticsEvents.reportMenuLanguageSelectionOpen();
    }

    public void trackOrderArrived() {
        AnalyticsEvents.reportMenuMyReferralCodeOpen();
    }

    public void trackTripStarted() {
        AnalyticsEvents.reportMenuAboutCompanyOpen();
    }

    public void trackTripFinished() {
        AnalyticsEvents.reportMenuInputReferralCodeOpen();
    }

    public void trackTripCanceled() {
        AnalyticsEvents.reportMyReferralCodeShow();
    }

    public void trackPaymentDone() {
        AnalyticsEvents.reportShareReferralCode();
    }

    /**
     * Missing program, city or crew group become empty strings, so the event is still sent.
     * preliminary and repeated are negations: with isBonusSkipped false and isCardPaid true,
     * preliminary is true and repeated is false. The four sums are read straight from the tracking
     * controller, and status goes last.
     */
    public void reportState(int status) {
        Company program = ServicesManager.getInstance().getSelectedProgram();
        String programTitle = (program != null) ? program.getTitle() : "";

        GeoObject city = ServicesManager.getInstance().getActiveCity();
        String cityTitle = (city != null) ? city.getName() : "";

        CrewGroup crewGroup = CrewGroupManager.getInstance().getSelectedGroup();
        String crewGroupTitle = (crewGroup != null) ? crewGroup.getName() : "";

        boolean cashless = PaymentManager.getInstance().getTrackingController().isCashless();
        boolean preliminary = !PaymentManager.getInstance().getTrackingController().isBonusSkipped();
        boolean repeated = !PaymentManager.getInstance().getTrackingController().isCardPaid();

        AnalyticsEvents.reportOrderStarred(programTitle,
                PaymentManager.getInstance().getTrackingController().getBankCardSum(),
                PaymentManager.getInstance().getTrackingController().getBonusSum(),
                PaymentManager.getInstance().getTrackingController().getCashSum(),
                cashless,
                PaymentManager.getInstance().getTrackingController().getCashlessSum(),
                cityTitle,
                preliminary,
                repeated,
                crewGroupTitle,
                status
        );
    }

    /**
     * Passes both strings unchanged to AnalyticsInit.setCityAndVtm.
     */
    public void storeValue(String city, String code) {
        AnalyticsInit.setCityAndVtm(city, code);
    }

    /**
     * Order matters: Metrica is initialised from the config before the app-start event is
     * reported.
     */
    public void applyConfig(ProviderConfig config) {
        AnalyticsInit.initMetrica(config);
        AnalyticsEvents.reportAppStart();
    }

    /**
     * Sends nothing when no crew group is selected; otherwise reports the flag with the group's
     * name.
     */
    public void updateProviderStatus(boolean active) {
        CrewGroup crewGroup = CrewGroupManager.getInstance().getSelectedGroup();

        if (crewGroup != null) {
            AnalyticsEvents.reportCrewGroupSelected(active, crewGroup.getName());
        }
    }

    public void trackAppLaunch() {
        AnalyticsEvents.reportAddressSearchMapOpen();
    }

    /**
     * Sends the given flag together with whether OrderManager holds an order at this moment.
     */
    public void setTrackingEnabled(boolean active) {
        AnalyticsEvents.reportPaymentMethodChanged(active, OrderManager.getInstance().hasOrder());
    }

    /**
     * getOrderState is used before the null checks, so the draft must exist when this is called.
     * Only a missing order or missing first address cancels the report.
     */
    public void trackCompanyInfo() {
        OrderModel order = OrderManager.getInstance().getOrder();
        OrderDraft orderState = OrderManager.getInstance().getOrderState();
        AddressItem address = orderState.getFirstAddress();

        if (order == null || address == null) {
            return;
        }

        String source = address.getSource();
        // TextUtils.isEmpty is true for both null and "", so any first address without an entrance
        // counts as GPS-based.
        boolean isGpsUsed = TextUtils.isEmpty(orderState.getFirstAddress().getEntrance());

        AnalyticsEvents.reportAddressSource(getProviderName(), source, isGpsUsed);
    }

    /**
     * Same precondition as trackCompanyInfo: the draft must be non-null, while a missing order or
     * last address skips the report.
     */
    public void trackTaxiInfo() {
        OrderModel order = OrderManager.getInstance().getOrder();
        OrderDraft orderState = OrderManager.getInstance().getOrderState();
        AddressItem address = orderState.getLastAddress();

        if (order == null || address == null) {
            return;
        }

        String source = orderState.getLastAddress().getSource();

        AnalyticsEvents.reportAddressDestination(getProviderName(), source);
    }

    /**
     * Reports only above two addresses: an order with 3 addresses sends the event, one with 2
     * sends nothing.
     */
    public void trackRatingPrompt() {
        OrderModel order = OrderManager.getInstance().getOrder();

        if (order == null) {
            return;
        }

        if (order.getAddressCount() > 2) {
            AnalyticsEvents.reportOrderStopsChanged();
        }
    }

    public void trackScreenOpen() {
        AnalyticsEvents.reportOrderTimeChanged();
    }

    public void trackScreenClose() {
        AnalyticsEvents.reportCrewGroupOpened();
    }

    public void trackSessionStart() {
        AnalyticsEvents.reportOrderRequirementsChanged();
    }

    public void trackSessionEnd() {
        AnalyticsEvents.reportCrewSelect();
    }

    public void trackTripSearch() {
        AnalyticsEvents.reportCrewSelectInList();
    }

    public void trackTripStart() {
        AnalyticsEvents.reportCrewAutoselect();
    }

    /**
     * With no order the status is "new". A "finished" state is not sent here; trackFinished is the
     * method that sends it.
     */
    public void trackStatusChange() {
        OrderModel order = OrderManager.getInstance().getOrder();

        String orderStatus = order != null ? order.getState() : "new";

        if ("finished".equals(orderStatus)) {
            return;
        }

        AnalyticsEvents.reportOrderStateChanged(orderStatus);
    }

    public void trackFinished() {
        AnalyticsEvents.reportOrderStateChanged("finished");
    }

    /**
     * Does nothing without an order. isFutureOrder is the negation of isNow, stops is the address
     * count and carsAmount is the size of the current crew list, which must be non-null.
     * requirementsFromCompany is true whenever any crew group is selected. isTariffsAbsent holds
     * for a null or empty tariff name.
     */
    public void trackSummary() {
        OrderModel order = OrderManager.getInstance().getOrder();

        if (order == null) {
            return;
        }

        boolean isFutureOrder = !order.isNow();
        int stops = order.getAddressCount();
        int carsAmount = CrewManager.getInstance().getCurrentCrewList().size();
        boolean requirementsFromCompany = (CrewGroupManager.getInstance().getSelectedGroup() != null);
        boolean isTariffsAbsent = TextUtils.isEmpty(order.getTariffName());
        boolean isReferralActivated = ReferralProvider.getInstance().isReferralPending();

        AnalyticsEvents.reportOrderCreate(isFutureOrder, stops, carsAmount, requirementsFromCompany, isTariffsAbsent, isReferralActivated);
    }

    /**
     * Unlike trackStatusChange, this passes any state on, "finished" included, or "new" when there
     * is no order.
     */
    public void trackStateSet() {
        OrderModel order = OrderManager.getInstance().getOrder();
        String orderStatus = order != null ? order.getState() : "new";

        AnalyticsEvents.reportOrderCanceled(orderStatus);
    }

    public void trackCancel() {
        AnalyticsEvents.reportOrderAborted();
    }

    /**
     * Same snapshot and fallbacks as reportState, sent through reportPaymentCompletion, which
     * takes no status argument.
     */
    public void reportStatistics() {
        Company program = ServicesManager.getInstance().getSelectedProgram();
        String programTitle = (program != null) ? program.getTitle() : "";

        GeoObject city = ServicesManager.getInstance().getActiveCity();
        String cityTitle = (city != null) ? city.getName() : "";

        CrewGroup crewGroup = CrewGroupManager.getInstance().getSelectedGroup();
        String crewGroupTitle = (crewGroup != null) ? crewGroup.getName() : "";

        boolean cashless = PaymentManager.getInstance().getTrackingController().isCashless();
        boolean preliminary = !PaymentManager.getInstance().getTrackingController().isBonusSkipped();
        boolean repeated = !PaymentManager.getInstance().getTrackingController().isCardPaid();

        AnalyticsEvents.reportPaymentCompletion(programTitle,
                PaymentManager.getInstance().getTrackingController().getBankCardSum(),
                PaymentManager.getInstance().getTrackingController().getBonusSum(),
                PaymentManager.getInstance().getTrackingController().getCashSum(),
                cashless,
                PaymentManager.getInstance().getTrackingController().getCashlessSum(),
                cityTitle,
                preliminary,
                repeated,
                crewGroupTitle
        );
    }

    /**
     * Sends nothing when the referral link code is null or empty. Otherwise the code is appended
     * after the same snapshot that reportState builds.
     */
    public void trackRouteReport() {
        String linkCode = ReferralProvider.getInstance().getLinkCode();

        if (TextUtils.isEmpty(linkCode)) {
            return;
        }

        Company program = ServicesManager.getInstance().getSelectedProgram();
        String programTitle = (program != null) ? program.getTitle() : "";

        GeoObject city = ServicesManager.getInstance().getActiveCity();
        String cityTitle = (city != null) ? city.getName() : "";

        CrewGroup crewGroup = CrewGroupManager.getInstance().getSelectedGroup();
        String crewGroupTitle = (crewGroup != null) ? crewGroup.getName() : "";

        boolean cashless = PaymentManager.getInstance().getTrackingController().isCashless();
        boolean preliminary = !PaymentManager.getInstance().getTrackingController().isBonusSkipped();
        boolean repeated = !PaymentManager.getInstance().getTrackingController().isCardPaid();

        AnalyticsEvents.reportPartnerOrderFinished(programTitle,
                PaymentManager.getInstance().getTrackingController().getBankCardSum(),
                PaymentManager.getInstance().getTrackingController().getBonusSum(),
                PaymentManager.getInstance().getTrackingController().getCashSum(),
                cashless,
                PaymentManager.getInstance().getTrackingController().getCashlessSum(),
                cityTitle,
                preliminary,
                repeated,
                crewGroupTitle,
                linkCode
        );
    }

    public void trackDriverArrival() {
        AnalyticsEvents.reportAddDriverToBlackList();
    }

    public void trackWaitingStart() {
        AnalyticsEvents.reportAddDriverToFavoriteList();
    }

    public void trackWaitingEnd() {
        AnalyticsEvents.reportPaymentDistributeShow();
    }

    public void trackCallDriver() {
        AnalyticsEvents.reportPaymentMethodShow();
    }

    public void trackPaymentStart() {
        AnalyticsEvents.reportMenuHistoryOpen();
    }

    public void trackRating() {
        AnalyticsEvents.reportMenuBalanceInfoOpen();
    }

    public void trackChatOpen() {
        AnalyticsEvents.reportMenuNewsOpen();
    }

    public void trackChatClose() {
        AnalyticsEvents.reportMenuCityVtmSelectionOpen();
    }
}
