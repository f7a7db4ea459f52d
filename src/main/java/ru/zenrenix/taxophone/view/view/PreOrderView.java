package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.OrderDraft;
import ru.zenrenix.taxophone.provider.time.TimeSync;
import ru.zenrenix.taxophone.animation.AnimationUtils;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

// Представление предварительного заказа в окне требований
// Имеет вид переключателя с полем ввода времени
public class PreOrderView extends ViewContainer implements SingleDateAndTimePicker.OnDateChangedListener {
    public PreOrderView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_pre_order, this, true);
        this.root = (ViewGroup) root.findViewById(R.id.requirements_pre_order_root);
        picker = (SingleDateAndTimePicker) root.findViewById(R.id.requirements_datetime);
        preOrderSwitch = (SwitchCompat) root.findViewById(R.id.requirements_switch);
        preOrderSwitch.setText(R.string.requirements_views_pre_order_switch);
        warningText = (TextView) root.findViewById(R.id.requirements_warning);
        AnalyticsManager.getInstance().trackScreenOpen();
    }

    // Заполняет текст предупреждения
    private void showWarning() {
        if (warningText == null) {
            return;
        }
        // The value "100" is substituted into the warning format string.
        warningText.setText(getContext().getString(R.string.requirements_views_pre_order_warning_text, "100"));
    }

    private void setupPicker() {
        picker.setSelectorColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.accent));
        // Шаг минут
        picker.setStepMinutes(5);
        // Отображаем дни в списке
        picker.setDisplayDays(true);
        // The latest selectable date is the creation date of the order.
        picker.setMaxDate(OrderManager.getInstance().getCreatedDate());
        // Позволяет слушать изменения времени
        picker.removeOnDateChangedListener(this);
        picker.addOnDateChangedListener(this);
        // Высота виджета в нормальном состоянии
        pickerHeight = picker.getLayoutParams().height;
        // Выставляем видимость
        if (OrderManager.getInstance().getOrderState().isActive()) {
            // The initial visibility depends on the active flag of the draft, which is read on
            // every attach.
            showPicker();
        } else {
            hidePicker();
        }
        // Устанавливаем дату/время по умолчанию
        setupDefaultDate();
    }

    // Вызывается для установки даты по умолчанию
    private void setupDefaultDate() {
        // Only future dates can be selected in the picker.
        picker.setMustBeOnFuture(true);
        Calendar calendar = Calendar.getInstance();
        Date storedData = OrderManager.getInstance().getOrderState().getSourceTime();
        // The sync offset is removed from the stored time before it is shown in the picker.
        Date offsetData = TimeSync.getInstance().removeOffset(storedData);
        calendar.setTime(offsetData);
        picker.selectDate(calendar);
        // Дата из черновика выставляется ещё раз в следующем цикле главного потока
        new Handler().post(() -> updatePickerDate());
    }

    // Настраивает переключатель режима
    private void setupSwitch() {
        // Выставляем начальное состояние
        preOrderSwitch.setChecked(OrderManager.getInstance().getOrderState().isActive());
        preOrderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            OrderDraft draft = OrderManager.getInstance().getOrderState();
            if (isChecked) {
                draft.setActive(true);
                // Turning the switch on resets the source time to the current time rounded up to
                // five minutes.
                draft.setSourceTime(TimeSync.getInstance().roundUpToFiveMinutes());
                showPicker();
            } else {
                draft.setActive(false);
                // Turning it off also resets the time before the default date is applied.
                draft.setSourceTime(TimeSync.getInstance().roundUpToFiveMinutes());
                // Устанавливаем дату по умолчанию
                setupDefaultDate();
                hidePicker();
            }
            // Сохраняем изменённый черновик
            OrderManager.getInstance().setOrderState(draft);
            // The listener is notified only after the changed draft has been saved.
            if (listener != null) {
                listener.onPreOrderChanged();
            }
        });
    }

    // Сворачивает пикер до нулевой высоты
    private void showPicker() {
        if (OrderManager.getInstance().isSmsEnabled()) {
            warningText.setVisibility(View.GONE);
        }
        AnimationUtils.setViewHeight(root, picker, 0);
    }

    // Возвращает пикеру исходную высоту
    private void hidePicker() {
        if (OrderManager.getInstance().isSmsEnabled()) {
            warningText.setVisibility(View.VISIBLE);
        }
        AnimationUtils.setViewHeight(root, picker, pickerHeight);
    }

    // Выставляет в пикере время из черновика заказа, слушатель при этом не вызывается
    private void updatePickerDate() {
        OrderDraft draft = OrderManager.getInstance().getOrderState();
        // Returns without changes when there is no draft, the draft is active, or it has no time.
        if (draft == null) {
            return;
        }
        if (draft.isActive()) {
            return;
        }
        Date date = draft.getSourceTime();
        if (date == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        picker.selectDate(calendar);
    }

    // Вызывается при изменении даты в пикере
    @Override
    public void onDateChanged(String displayed, Date date) {
        // Дата раньше допустимой заменяется минимальной
        Date limit = TimeSync.getInstance().roundUpToFiveMinutes();
        // The limit is recomputed on every change. An earlier date is replaced by the limit and
        // the picker is reset, so the stored time is never earlier than the limit.
        if (date.compareTo(limit) < 0 ) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(limit);
            picker.selectDate(calendar);
            date = limit;
        }
        // Сохраняем состояние
        OrderDraft draft = OrderManager.getInstance().getOrderState();
        // The draft is saved on every picker change, not only when the switch is toggled.
        draft.setSourceTime(date);
        OrderManager.getInstance().setOrderState(draft);
        if (listener != null) {
            listener.onPreOrderChanged();
        }
    }

    // Делает то же самое, что нажатие на переключатель
    public void toggle() {
        // performClick runs the same checked-change handler, so the draft is updated and the
        // listener is called as well.
        preOrderSwitch.performClick();
    }

    @Override
    protected void onWindowAttached() {
        // The picker is configured before the switch is set up. Everything is redone on each
        // attach.
        setupPicker();
        setupSwitch();
        showWarning();
    }

    public void setListener(PreOrderListener listener) {
        this.listener = listener;
    }

    // Вызывается при переключении режима и при изменении времени
    public interface PreOrderListener {
        void onPreOrderChanged();
    }

    private PreOrderListener listener;

    private TextView warningText;
    private SingleDateAndTimePicker picker;
    // Исходная высота пикера, нужна для анимации
    private int pickerHeight;
    private ViewGroup root;
    // Переключатель режима, также содержит текст
    private SwitchCompat preOrderSwitch;
}
