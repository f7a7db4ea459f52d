/*
 * Shows a RecyclerView of CrewMember requirements filtered by the currently selected CrewGroup,
 * where each tap switches a member on or off in CrewManager and notifies a RequirementsListener.
 * Every window attach builds a fresh adapter and then reloads the list. That order is required,
 * because loadRequirements writes into the adapter created by setupList.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.convert.CrewManager;
import ru.zenrenix.taxophone.provider.convert.model.CrewMember;
import ru.zenrenix.taxophone.provider.crew.CrewGroupManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

// Реализует список с требованиями к заказу
public class RequirementsListView extends ViewContainer {
    public RequirementsListView(Context context) {
        super(context);
        initRecycler();
    }

    private void initRecycler() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_list, this, true);
        recycler = (RecyclerView) root.findViewById(R.id.requirements_recycler);
        // This runs once per constructed view, not on each attach.
        AnalyticsManager.getInstance().trackSessionStart();
    }

    // Выполняется при каждом открытии экрана
    // Создаёт адаптер для списка и устанавливает обработчик нажатий
    private void setupList() {
        adapter = new RequirementsAdapter(getContext());
        // The click id is used as an index into requirements, which is read when the click
        // happens, so it always refers to the list from the latest attach.
        adapter.setClickListener(id -> {
            CrewManager manager = CrewManager.getInstance();
            CrewMember info = requirements.get(id);
            // Переключаем выбранный элемент на противоположное состояние
            manager.setMemberActive(info, !manager.containsMember(info));
            // Обновляем список в адаптере
            adapter.setRequirements(requirements);
            if (listener != null) {
                listener.onRequirementChanged();
            }
        });
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
    }

    private void loadRequirements() {
        CrewGroupManager mgr = CrewGroupManager.getInstance();
        CrewGroup selectedGroup = mgr.getSelectedGroup();
        CrewManager crewManager = CrewManager.getInstance();
        requirements = crewManager.getCrewByFilter(selectedGroup);
        adapter.setRequirements(requirements);
    }

    @Override
    protected void onWindowAttached() {
        setupList();
        loadRequirements();
    }

    public void setListener(RequirementsListener listener) {
        this.listener = listener;
    }

    private RequirementsListener listener;

    public interface RequirementsListener {
        // Вызывается при переключении требования
        void onRequirementChanged();
    }

    private RequirementsAdapter adapter;

    /**
     * Stays null until the first attach, and is replaced on each attach.
     */
    private List<CrewMember> requirements;
    private RecyclerView recycler;
}
