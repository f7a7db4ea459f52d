/*
 * Shows the list of crew groups in a RecyclerView backed by CrewTypeAdapter, reading and writing
 * the chosen group through the CrewGroupManager singleton. The adapter reports choices back to
 * this view, which stores them in the manager and then notifies an optional CrewTypeListener. The
 * group id chosen when the view was built is remembered, and when the view leaves the window
 * AnalyticsManager is told whether the selection changed. The list contents are refreshed each
 * time onWindowAttached runs.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.crew.CrewGroupManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

public class CrewTypeView extends ViewContainer implements CrewTypeAdapter.CrewTypeListener {
    private RecyclerView recyclerView;
    private CrewTypeAdapter adapter;

    private CrewTypeListener listener;

    /**
     * Group id selected when this view was constructed, or -1 when no group was selected.
     * onDetachedFromWindow compares against it.
     */
    private int selectedCrewTypeId;

    public CrewTypeView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_crew_type_view, this, true);
        recyclerView = (RecyclerView) view.findViewById(R.id.crew_types_recycler_view);
        setupRecyclerView();

        CrewGroup selectedTypeOnInit = CrewGroupManager.getInstance().getSelectedGroup();
        // A null group maps to -1, so "none selected" on both sides compares as unchanged.
        selectedCrewTypeId = selectedTypeOnInit == null ? -1 : selectedTypeOnInit.getGroupId();

        AnalyticsManager.getInstance().trackScreenClose();
    }

    private void setupRecyclerView() {
        adapter = new CrewTypeAdapter(getContext());
        adapter.setClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void updateAdapter() {
        CrewGroup selectedType = CrewGroupManager.getInstance().getSelectedGroup();
        // The selection and the list are both re-read from the manager on every refresh, so
        // changes made elsewhere show up here.
        adapter.setSelectedCrewType(selectedType);

        CrewGroups crewGroups = CrewGroupManager.getInstance().getGroups();

        // When the manager has no groups yet, the adapter keeps whatever list it had, but it is
        // still notified below.
        if (crewGroups != null) {
            adapter.setCrewTypes(crewGroups.getCrewGroups());
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeselected() {
        if (listener != null) {
            listener.onCrewTypeCleared();
        }
    }

    @Override
    public void onSelected(CrewGroup group) {
        // The manager is updated before the listener runs, so anything the listener refreshes
        // reads the newly chosen group.
        CrewGroupManager.getInstance().selectCrewGroup(group);

        if (listener != null) {
            listener.onCrewTypeChanged();
        }
    }

    public boolean dismissCrewTypes() {
        // Returns true only when there is a listener and the view is attached.
        // MainMenuView.handleBackPressed treats true as "back press consumed" and stops there.
        if (listener == null || !isViewAttached()) {
            return false;
        }

        listener.onCrewTypeCleared();
        return true;
    }

    @Override
    protected void onWindowAttached() {
        updateAdapter();
    }

    @Override
    protected void onDetachedFromWindow() {
        CrewGroup selectedCrewType = CrewGroupManager.getInstance().getSelectedGroup();
        int finalSelectedTypeId = selectedCrewType == null ? -1 : selectedCrewType.getGroupId();
        // Reports true when the group changed. For example, starting with id 3 and leaving with no
        // group gives -1 != 3, so true; leaving with id 3 gives false.
        AnalyticsManager.getInstance().updateProviderStatus(finalSelectedTypeId != selectedCrewTypeId);
        super.onDetachedFromWindow();
    }

    public void setListener(CrewTypeListener listener) {
        this.listener = listener;
    }

    public interface CrewTypeListener {
        void onCrewTypeCleared();

        void onCrewTypeChanged();
    }
}
