/*
 * Mutable order being composed on the client before it is turned into a CreateOrderRequest.
 * Addresses live in one list: index 0 is the departure, the last entry is the destination and
 * entries between them are stops; methods that take a current stop index act on the slot one past
 * it. The source time is stored with the TimeSync offset applied and has it removed again for
 * display. Stop counting and destination checks also depend on the use_destination setting.
 */
package ru.zenrenix.taxophone.provider.order.model;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.time.TimeSync;

@SuppressWarnings("WeakerAccess")
public class OrderDraft
{

    private boolean active = true;
    /**
     * Starts as the creation moment without the TimeSync offset; only setSourceTime applies the
     * offset.
     */
    private Date sourceTime = new Date();

    private List<AddressItem> addresses = new ArrayList<>();

    private CrewCar paymentInfo;
    private String comment;
    private boolean flagged;

    public AddressItem getNextAddress(int currentStopIndex) {
        int index = currentStopIndex + 1;
        // Needs at least two addresses. E.g. with three addresses, current stop 0 gives index 1
        // and that entry, while stop 2 gives index 3 and null.
        if (addresses.size() > 1 && index < addresses.size())
            return addresses.get(index);
        else
            return null;
    }

    public void setAddressAt(int index, AddressItem item) {
        // An index that is negative or past the end appends the item instead of failing.
        if (index >= 0 && index < addresses.size()) {
            addresses.set(index, item);
        } else {
            addresses.add(item);
        }
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    } 

    public void setSourceTime(Date sourceTime)
    {
        this.sourceTime = TimeSync.getInstance().applyOffset(sourceTime);
    }

    public void setAddresses(List<AddressItem> addresses)
    {
        this.addresses = addresses;
    }

    public void setCrew(CrewCar paymentInfo)
    {
        this.paymentInfo = paymentInfo;
    }

    public void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    public boolean isFlagged()
    {
        return this.flagged;
    }

    public CrewCar getCrew()
    {
        return this.paymentInfo;
    }


    public void removeAddressAt(int currentStopIndex) {
        int index = currentStopIndex + 1;
        // True only when currentStopIndex is -1 and the list holds one address. That slot is
        // nulled rather than removed, so the list keeps its size of one.
        if (index == 0 && index == addresses.size() - 1) {
            addresses.set(index, null);
        } else if (index < addresses.size()) {
            // Removing shifts every later entry down by one, so stop indexes held elsewhere move
            // too; an index at or past the end does nothing.
            addresses.remove(index);
        }
    }
    public void setActive(boolean active) {
        this.active = active;
    }

    public void addAddress(AddressItem addressItem) {
        addresses.add(addressItem);
    }

    public boolean isActive()
    {
        return active;
    }

    public String getSourceTimeStamp() {
        // Locale.US keeps the digits ASCII. The pattern gives fourteen digits from year down to
        // second with no separators.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(sourceTime);
    }

    public String getSourceTimeText() {
        // Takes off the offset that setSourceTime added, so the text shows device-local time, with
        // the time placed before the date.
        Date localSourceTime = TimeSync.getInstance().removeOffset(sourceTime);
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TaxophoneApplication.getInstance());
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(TaxophoneApplication.getInstance());
        String timeText = timeFormat.format(localSourceTime);
        String dateText = dateFormat.format(localSourceTime);
        String timestamp = timeText + " " + dateText;
        return TaxophoneApplication.getInstance().getString(R.string.requirements_views_pre_order_time_format, timestamp);
    }

    public Date getSourceTime()
    {
        return sourceTime;
    }

    public List<AddressItem> getAddresses()
    {
        return this.addresses;
    }

    public AddressItem getFirstAddress()
    {
        if (addresses.size() > 0) return addresses.get(0);
        return null;
    }

    public AddressItem getLastAddress()
    {
        // A single address is the departure, not a destination, so at least two entries are
        // needed.
        if (addresses.size() > 1) return addresses.get(addresses.size() - 1);
        return null;
    }

    public int getStopCount() {

        // With destinations disabled no stops are counted at all, whatever the list holds.
        if (!OrderSettings.isUseDestination())
        {
            return 0;
        }

        int stopCount = this.addresses.size()-1;

        // Clamped so that one or zero addresses still report one stop; e.g. three addresses give
        // 2, one address gives 0 and is raised to 1.
        if (stopCount < 1)
        {
            stopCount = 1;
        }

        return stopCount;
    }

    /**
     * The departure is known with coordinates, which crews are chosen by.
     */
    public boolean isComplete() {
        return getFirstAddress() != null && getFirstAddress().hasCoordinates();
    }

    public boolean hasDestination() {
        // Two or more stops mean at least three addresses. Otherwise a last address must exist and
        // have a non-empty title, so a destination known only by coordinates does not count.
        return getStopCount() >= 2 || (getLastAddress() != null && !TextUtils.isEmpty(getLastAddress().getTitle()));
    }

    public String getComment() {
        // Never returns null; a missing comment reads as an empty string.
        return comment != null ? comment : "";
    }

    public void setFirstAddress(AddressItem addressItem) {
        AddressItem old = getFirstAddress();
        // Keep the previous entrance when the same address is set again without one
        if (addressItem != null && addressItem.getTitle() != null && old != null && old.getTitle() != null) {
            if (addressItem.getTitle().equals(old.getTitle())
                    && !TextUtils.isEmpty(old.getEntrance())
                    && TextUtils.isEmpty(addressItem.getEntrance())) {
                addressItem.setEntrance(old.getEntrance());
            }
        }
        // The departure replaces slot 0 when the list has entries; otherwise it becomes the first
        // entry.
        if (this.addresses.size() == 0) {
            this.addresses.add(0, addressItem);
        } else {
            this.addresses.set(0, addressItem);
        }
    }

    public void setNextAddress(AddressItem addressItem, int selectedIndex) {
        int index = selectedIndex + 1;
        // With fewer than two addresses the item is appended whatever selectedIndex says.
        // Otherwise slot selectedIndex + 1 is overwritten, not inserted into.
        if (this.addresses.size() < 2) {
            this.addresses.add(addressItem);
        } else {
            this.addresses.set(index, addressItem);
        }
    }

    public void setLastAddress(AddressItem addressItem) {

        // With one address or none the item is appended, so on an empty list it lands in slot 0,
        // the departure slot.
        if (this.addresses.size() < 2) {
            this.addresses.add(addressItem);
        } else {
            this.addresses.set(this.addresses.size() - 1, addressItem);
        }
    }
}
