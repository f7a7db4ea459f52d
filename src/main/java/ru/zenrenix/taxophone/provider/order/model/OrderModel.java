/*
 * Client-side view of an existing order, built either from a full OrderDto or from an OrderSummary
 * that supplies only id, time and first address text. With a DTO the address list is the DTO's own
 * and may be null, so every address accessor checks for null before indexing. The state string
 * drives the is-state predicates, and isPaymentStage groups three states. A CrewCar is built from
 * the DTO's crew info only when that info is present.
 */
package ru.zenrenix.taxophone.provider.order.model;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.order.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order.dto.OrderDto;

@SuppressWarnings("WeakerAccess")
public class OrderModel
{

    private long id;
    private String sourceTime;
    private String sourceAddressText;
    private boolean isNow;

    private List<OrderAddress> addresses = new ArrayList<>();

    private long estimateMin;
    private double estimateMax;
    private String tariffName;

    private String state;
    private String comment;

    private CrewCar paymentInfo;

    private int priority;
    private int version;

    public OrderModel() {
    }

    public OrderModel(OrderDto orderDto)
    {
        this();
        this.id = orderDto.getOrderId();
        this.sourceTime = orderDto.getSourceTime();
        this.sourceAddressText = orderDto.getCreateTime();
        this.isNow = orderDto.isPrior();
        // The DTO must carry a bill, since both estimates are read from it directly.
        this.estimateMin = orderDto.getBill().getEstimateMin();
        this.estimateMax = orderDto.getBill().getEstimateMax();
        this.tariffName = orderDto.getComment();
        this.state = orderDto.getState();
        this.comment = orderDto.getAbortReason();
        // The DTO's list is used as is, so it may be null.
        this.addresses = orderDto.getAddresses();
        this.priority = orderDto.getCrewGroup();
        // Crew info is optional; without it the order has no crew.
        this.paymentInfo = orderDto.getCrewInfo() == null ? null : new CrewCar(orderDto.getCrewInfo());
        this.version = orderDto.getPriorToCurrentBeforeMinutes();
    }

    public OrderModel(OrderSummary orderSummary)
    {
        this();
        this.id = orderSummary.getOrderId();
        this.sourceTime = orderSummary.getSourceTime();
        // Only the address text is known from a summary, so its coordinates stay 0,0 and
        // hasCoordinates reports false.
        OrderAddress address = new OrderAddress();
        address.setAddress(orderSummary.getFirstAddressText());
        // The list is still the empty one from the field initializer here, so the address becomes
        // entry 0.
        setFirstAddress(address);
    }

    private void setFirstAddress(OrderAddress orderAddress)
    {
        // A null list, which the DTO constructor can leave behind, is left alone. An empty list
        // gets the address added; a filled one has slot 0 replaced.
        if (this.addresses != null && this.addresses.size() == 0)
        {
            this.addresses.add(0, orderAddress);
        }
        else if (this.addresses != null)
        {
            this.addresses.set(0, orderAddress);
        }
    }

    public String getSourceTime()
    {
        return sourceTime;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public void setCrew(CrewCar paymentInfo)
    {
        this.paymentInfo = paymentInfo;
    }

    public long getId()
    {
        return this.id;
    }

    public List<OrderAddress> getAddresses()
    {
        return this.addresses;
    }

    public OrderAddress getFirstAddress()
    {
        if (this.addresses != null && this.addresses.size() > 0) return this.addresses.get(0);
        return null;
    }

    public OrderAddress getLastAddress()
    {
        // As in OrderDraft, a lone address is not also returned as the last one.
        if (this.addresses != null && this.addresses.size() > 1) return this.addresses.get(this.addresses.size() - 1);
        return null;
    }

    public int getAddressCount() {
        // A null list counts as zero addresses.
        return this.addresses == null ? 0 : this.addresses.size();
    }

    public boolean isNow()
    {
        return this.isNow;
    }

    public long getEstimateMin()
    {
        return this.estimateMin;
    }

    public double getEstimateMax()
    {
        return this.estimateMax;
    }

    public String getTariffName()
    {
        return this.tariffName;
    }

    public String getState()
    {
        return this.state;
    }

    public boolean isPayTypeDefined()
    {
        // The literal comes first, so a null state yields false instead of throwing; the other
        // state checks follow the same pattern.
        return "pay_type_defined".equals(this.state);
    }

    public boolean isFinished()
    {
        return "finished".equals(this.state);
    }

    public boolean isAborted()
    {
        return "aborted".equals(this.state);
    }

    public boolean isPaymentStage()
    {
        // True for calc_completed, pay_type_defined or finished; aborted and every other state
        // give false.
        return "calc_completed".equals(this.state) ||
                "pay_type_defined".equals(this.state) ||
                "finished".equals(this.state);
    }

    public String getComment()
    {
        return this.comment;
    }

    public CrewCar getCrew()
    {
        return paymentInfo;
    }

    public int getPriority() {
        return priority;
    }

    public int getVersion() {
        return version;
    }
}
