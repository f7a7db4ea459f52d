/*
 * Static helpers that sort, filter and compare crew lists, matching crews by stable id. Sorts and
 * filters build new lists and leave the input in place. Each method returns null or false when
 * given a null list.
 */
package ru.zenrenix.taxophone.provider.crews.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew.CrewCar;

public class CrewSorter {

    public static List<CrewCar> sortByDistance(List<CrewCar> crews) {
        if (crews == null) {
            return null;
        }
        // Sorting a copy leaves the caller's list untouched. The order is ascending, nearest
        // first, and the comparator returns -1 if reading a distance throws.
        List<CrewCar> sorted = new ArrayList<>(crews);
        Collections.sort(sorted, (CrewCar crew1, CrewCar crew2) -> {
            try {
                double distance1 = crew1.getDistance();
                double distance2 = crew2.getDistance();
                // Distances are compared as doubles, so distances less than 1 apart still order
                // correctly. For example, 2.1 comes before 2.7.
                return Double.compare(distance1, distance2);
            }catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
        });
        return sorted;
    }

    /**
     * Two null lists count as unequal. Lists match only when they hold the same stable ids at the
     * same positions, so ids [1, 2] against [2, 1] give false.
     */
    public static boolean equalCrews(List<CrewCar> crews1, List<CrewCar> crews2) {
        if (crews1 == null || crews2 == null)
            return false;

        if (crews1.isEmpty() && crews2.isEmpty()) {
            return true;
        }

        if (crews1.size() != crews2.size()) {
            return false;
        }

        for (int i = 0; i < crews1.size(); i++ ) {
            if (crews1.get(i).getStableId() != crews2.get(i).getStableId()) {
                return false;
            }
        }

        return true;
    }

    public static boolean containsCrew(List<CrewCar> crews, CrewCar crew) {
        if (crews == null || crew == null) {
            return false;
        }

        for (CrewCar checkedCrew : crews) {
            if (checkedCrew.getStableId() == crew.getStableId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the position, through indexOf, of the first crew whose stable id matches. Returns
     * null when no crew matches or either argument is null.
     */
    public static Integer indexOfCrew(List<CrewCar> crews, CrewCar crew) {
        if (crews == null || crew == null) {
            return null;
        }

        for (CrewCar checkedCrew : crews) {
            if (checkedCrew.getStableId() == crew.getStableId()) {
                return crews.indexOf(checkedCrew);
            }
        }

        return null;
    }

    public static List<CrewCar> sortByRating(List<CrewCar> crews) {
        if (crews == null) {
            return null;
        }
        List<CrewCar> sorted = new ArrayList<>(crews);
        Collections.sort(sorted, (CrewCar crew1, CrewCar crew2) -> {
            try {
                // Scaling the difference by 10000 and rounding keeps fractional gaps: 4.7 against
                // 4.5 gives 2000, so lower ratings sort first. Gaps under 0.00005 round to 0 and
                // count as equal.
                return (int)(Math.round((crew1.getRating() - crew2.getRating()) * 10000.0));
            }catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
        });
        // Reversing the ascending sort puts the highest rating first. Because the sort is stable,
        // equal ratings end up in the reverse of their input order.
        Collections.reverse(sorted);
        return sorted;
    }

    /**
     * Keeps the input order and returns an empty list when no crew is a favourite.
     */
    public static List<CrewCar> filterFavouriteCrews(List<CrewCar> crews) {
        if (crews == null) {
            return null;
        }
        List<CrewCar> filtered = new ArrayList<>();
        for (CrewCar crew : crews) {
            if (crew.isFavourite()) {
                filtered.add(crew);
            }
        }
        return filtered;
    }
}
