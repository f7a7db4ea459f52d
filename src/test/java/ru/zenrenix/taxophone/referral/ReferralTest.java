package ru.zenrenix.taxophone.referral;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import ru.zenrenix.taxophone.AppTestBase;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.CrewGroupManager;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;

import static org.junit.Assert.assertEquals;

public class ReferralTest extends AppTestBase {

    @Test
    public void routeLinkFillsTheOrder() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://taxophone.ru/?t=route"
                + "&from_str=Nevsky%20prospekt%2028&from_coord=59.9358,30.3256"
                + "&to_str=Pulkovo&to_coord=59.8003,30.2625&gid=2"));
        link.setClassName(TaxophoneApplication.getInstance(),
                "ru.zenrenix.taxophone.view.activities.load.InitialActivity");
        start(link);
        click(next("SelectCityActivity"), "Saint Petersburg");
        next("InitialActivity");
        Activity main = next("MainActivity");
        waitFor(() -> find(main.getWindow().getDecorView(), "Nevsky prospekt 28"));

        AddressItem from = OrderManager.getInstance().getFirstAddress();
        assertEquals("Nevsky prospekt 28", from.getAddress());
        assertEquals("Pulkovo", OrderManager.getInstance().getOrderState().getAddresses().get(1).getAddress());
        assertEquals(Integer.valueOf(2), CrewGroupManager.getInstance().getSelectedGroup().getGroupId());
    }
}
