/*
 * Builds a two-level list of drill paths for an expandable list view. The constructor copies the
 * given paths and classifyDrills sorts each non-null path into a named set: paths with a null or
 * empty set name share one set. Paths with high or medium importance, or with the within flag, are
 * also put into up, down, template, across or other lists by drill type. Group positions run
 * through those lists in that order and then through the sets. Each standalone group has exactly
 * one child, and each set group has one child per path. All position arithmetic reads the counts
 * cached at the end of classifyDrills, which must match the list sizes.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.model.RWDrillPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DrillTreeController {

	public static final int GROUP_DRILL_SET = 6;

	/**
	 * Group types take values 0 to 6, so seven view types are reported for groups.
	 */
	public static final int GROUP_DRILL_TYPE_COUNT = 7;
	public static final int GROUP_DRILL_OTHERS_PLACE_HOLDER = 5;
	public static final int GROUP_DRILL_ACROSS_PLACE_HOLDER = 4;
	public static final int GROUP_DRILL_TEMPLATE_PLACE_HOLDER = 3;
	public static final int GROUP_DRILL_DOWN_PLACE_HOLDER = 2;
	public static final int GROUP_DRILL_UP_PLACE_HOLDER = 1;
	public static final int GROUP_DRILL_UNKNOWN = 0;
	/**
	 * Child types take values 0 to 2, so CHILD_DRILL_TYPE_COUNT is three.
	 */
	public static final int CHILD_DRILL_PATH_NOT_IN_SET = 2;
	public static final int CHILD_DRILL_PATH_IN_SET = 1;
	public static final int CHILD_DRILL_UNKNOWN = 0;
	public static final int CHILD_DRILL_TYPE_COUNT = 3;

	/**
	 * Stays null when the constructor gets null; all counts then stay zero and every position is
	 * invalid.
	 */
	private List<RWDrillPath> drillPaths;
	/**
	 * Standalone lists, filled only by classifyDrills; their order is the order of the group
	 * positions they cover.
	 */
	private List<RWDrillPath> upDrills = new ArrayList<RWDrillPath>();
	private List<RWDrillPath> downDrills = new ArrayList<RWDrillPath>();
	private List<RWDrillPath> templateDrills = new ArrayList<RWDrillPath>();
	private List<RWDrillPath> acrossDrills = new ArrayList<RWDrillPath>();
	private List<RWDrillPath> otherDrills = new ArrayList<RWDrillPath>();
	private List<DrillSet> drillSets = new ArrayList<DrillSet>();

	/**
	 * Cached list sizes, set once after classification; they are not updated if the lists change.
	 */
	private int upDrillCount = 0;
	private int downDrillCount = 0;
	private int templateDrillCount = 0;
	private int acrossDrillCount = 0;
	private int otherDrillCount = 0;
	private int drillSetCount = 0;

	/**
	 * Stored and returned by isOnlyDrillWithin, but classification does not read it.
	 */
	private boolean onlyDrillWithin = false;

    /*
     * Classify drill paths into up drills, down drills, template drills, across
     * drills,others and drill sets
     */
	public DrillTreeController(List<RWDrillPath> lDrillPaths,
			boolean onlyDrillWithin) {
		this.onlyDrillWithin = onlyDrillWithin;
		if (lDrillPaths != null) {
			// Classifies a copy, so later changes to the caller's list cannot shift the cached
			// counts.
			drillPaths = new ArrayList<RWDrillPath>(lDrillPaths);
			classifyDrills(this.drillPaths);
		}
	}

	public boolean isOnlyDrillWithin() {
		return onlyDrillWithin;
	}

	public int getGroupCount() {
		// For example, 2 up paths, 1 across path and 3 sets give 6 groups: positions 0 to 2 are
		// standalone and 3 to 5 are sets.
		return getDrillPathCountNotInSet() + drillSetCount;
	}

	public String getGroupName(int groupPosition) {
		if (!validGroupPosition(groupPosition)) {
			return "";
		}
		int groupType = getGroupType(groupPosition);
		switch (groupType) {
		case GROUP_DRILL_ACROSS_PLACE_HOLDER:
		case GROUP_DRILL_DOWN_PLACE_HOLDER:
		case GROUP_DRILL_OTHERS_PLACE_HOLDER:
		case GROUP_DRILL_TEMPLATE_PLACE_HOLDER:
		case GROUP_DRILL_UP_PLACE_HOLDER:
			return "";
		case GROUP_DRILL_SET:
			// Set groups start right after the standalone groups, so subtracting that count gives
			// the index into drillSets.
			int index = groupPosition - getDrillSetGroupStartPosition();
			return drillSets.get(index).getName();
		}
		return "";
	}

	public int getGroupTypeCount() {

		return GROUP_DRILL_TYPE_COUNT;
	}

	public int getGroupType(int groupPosition) {
		if (!validGroupPosition(groupPosition)) {
			return GROUP_DRILL_UNKNOWN;
		}

		// Compares the position against running sums of the counts. With up=2, down=1, template=0,
		// across=1 and other=0, position 3 fails the first three tests and passes the across test,
		// and position 4 is a set.
		if (groupPosition < upDrillCount) {
			return GROUP_DRILL_UP_PLACE_HOLDER;
		} else if (groupPosition < upDrillCount + downDrillCount) {
			return GROUP_DRILL_DOWN_PLACE_HOLDER;
		} else if (groupPosition < upDrillCount + downDrillCount
				+ templateDrillCount) {
			return GROUP_DRILL_TEMPLATE_PLACE_HOLDER;
		} else if (groupPosition < upDrillCount + downDrillCount
				+ templateDrillCount + acrossDrillCount) {
			return GROUP_DRILL_ACROSS_PLACE_HOLDER;
		} else if (groupPosition < upDrillCount + downDrillCount
				+ templateDrillCount + acrossDrillCount + otherDrillCount) {
			return GROUP_DRILL_OTHERS_PLACE_HOLDER;
		} else {
			return GROUP_DRILL_SET;
		}
	}

	public int getChildrenCount(int groupPosition) {
		if (!validGroupPosition(groupPosition)) {
			return 0;
		}

		int groupType = getGroupType(groupPosition);

		switch (groupType) {
		case GROUP_DRILL_ACROSS_PLACE_HOLDER:
		case GROUP_DRILL_DOWN_PLACE_HOLDER:
		case GROUP_DRILL_OTHERS_PLACE_HOLDER:
		case GROUP_DRILL_TEMPLATE_PLACE_HOLDER:
		case GROUP_DRILL_UP_PLACE_HOLDER:
			// Each standalone group stands for one drill path and so has a single row.
			return 1;
		case GROUP_DRILL_SET:
			int index = groupPosition - getDrillSetGroupStartPosition();
			return drillSets.get(index).size();
		}
		return 0;
	}

	public String getChildName(int groupPosition, int childPosition) {
		if (!validChildPosition(groupPosition, childPosition)) {
			return "";
		}
		RWDrillPath dp = getDrillPath(groupPosition, childPosition);
		if (dp != null) {
			return dp.getName();
		}
		return ""; // Should not be able reach this.
	}

	public int getChildTypeCount() {
		return CHILD_DRILL_TYPE_COUNT;
	}

	public int getChildType(int groupPosition, int childPosition) {
		if (!validChildPosition(groupPosition, childPosition)) {
			return CHILD_DRILL_UNKNOWN;
		}
		int groupType = getGroupType(groupPosition);

		switch (groupType) {
		case GROUP_DRILL_ACROSS_PLACE_HOLDER:
		case GROUP_DRILL_DOWN_PLACE_HOLDER:
		case GROUP_DRILL_OTHERS_PLACE_HOLDER:
		case GROUP_DRILL_TEMPLATE_PLACE_HOLDER:
		case GROUP_DRILL_UP_PLACE_HOLDER:
			// Standalone groups hold paths shown outside any set. Set groups hold the paths of
			// that set.
			return CHILD_DRILL_PATH_NOT_IN_SET;
		case GROUP_DRILL_SET:
			return CHILD_DRILL_PATH_IN_SET;
		}
		return CHILD_DRILL_UNKNOWN;
	}

	public RWDrillPath getDrillPath(int groupPosition, int childPosition) {
		if (!validChildPosition(groupPosition, childPosition)) {
			return null;
		}
		int groupType = getGroupType(groupPosition);
		switch (groupType) {
		case GROUP_DRILL_UP_PLACE_HOLDER:
			// Up paths occupy the first positions, so groupPosition indexes upDrills directly.
			// childPosition can only be 0 here because these groups have one child.
			return upDrills.get(groupPosition);
		case GROUP_DRILL_DOWN_PLACE_HOLDER:
			// Each later list is indexed by the position minus the counts of all lists placed
			// before it.
			return downDrills.get(groupPosition - upDrillCount);
		case GROUP_DRILL_TEMPLATE_PLACE_HOLDER:
			return templateDrills.get(groupPosition - upDrillCount
					- downDrillCount);
		case GROUP_DRILL_ACROSS_PLACE_HOLDER:
			return acrossDrills.get(groupPosition - upDrillCount
					- downDrillCount - templateDrillCount);
		case GROUP_DRILL_OTHERS_PLACE_HOLDER:
			return otherDrills.get(groupPosition - upDrillCount
					- downDrillCount - templateDrillCount - acrossDrillCount);

		case GROUP_DRILL_SET:
			int index = groupPosition - getDrillSetGroupStartPosition();
			// Every non-null path is also stored in its set, so a standalone path is listed again
			// as a child of its set group.
			return drillSets.get(index).get(childPosition);
		}
		return null;
	}

	private int getDrillSetGroupStartPosition() {
		return getDrillPathCountNotInSet();
	}

	// get total drill path count in UI
	public int getDrillPathCountNotInSet() {
		// Counts only standalone groups, not paths inside sets.
		return upDrillCount
				+ downDrillCount + templateDrillCount + acrossDrillCount + otherDrillCount; 
	}

	public boolean validGroupPosition(int groupPosition) {
		return groupPosition >= 0 && groupPosition < getGroupCount();
	}

	public boolean validChildPosition(int groupPosition, int childPosition) {
		// Checks the group first, because getChildrenCount returns 0 for an invalid group and
		// would otherwise reject every child.
		return (validGroupPosition(groupPosition) && childPosition >= 0 && childPosition < getChildrenCount(groupPosition));
	}

	public boolean hasDownUpOrTemplateDrillNotInSet() {
		// Looks only at standalone groups; paths inside sets are not counted here.
		return (upDrillCount + downDrillCount + templateDrillCount > 0);
	}

	public boolean groupHasDownUpOrTemplateDrill(int groupPosition) {
		if (!validGroupPosition(groupPosition)) {
			return false;
		}
		// Across and other standalone groups fall out of the switch and return false.
		int groupType = getGroupType(groupPosition);
		switch (groupType) {
		case GROUP_DRILL_DOWN_PLACE_HOLDER:
		case GROUP_DRILL_TEMPLATE_PLACE_HOLDER:
		case GROUP_DRILL_UP_PLACE_HOLDER:
			return true;
		case GROUP_DRILL_SET:
			int index = groupPosition - getDrillSetGroupStartPosition();
			// This local list shadows the field and is the set's own list. The loop returns true
			// on the first up, down or template path it finds.
			List<RWDrillPath> drillPaths = drillSets.get(index)
					.getDrillPaths();
			if (drillPaths != null) {
				for (int i = 0; i < drillPaths.size(); i++) {
					RWDrillPath dp = drillPaths.get(i);
					RWDrillPath.EnumDSSDrillType dt = dp.getDrillType();
					if (dt == RWDrillPath.EnumDSSDrillType.DssDrillUp
							|| dt == RWDrillPath.EnumDSSDrillType.DssDrillDown
							|| dt == RWDrillPath.EnumDSSDrillType.DssDrillTemplate) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/*
	 * Classify drill paths into up drills, down drills, template drills, across
	 * drill,other and drill sets.
	 */
	private void classifyDrills(List<RWDrillPath> drillPaths) {
		// Null entries are skipped and join no set.
		for (int i = 0; drillPaths != null && i < drillPaths.size(); i++) {
			RWDrillPath dp = drillPaths.get(i);
			if (dp == null) {
				continue;
			}

			DrillSet lDrillSet = null;
			String drillSetName = dp.getSetName();
			// Linear search by name using the null-tolerant equals below. getName gives "" for a
			// null name, so null and empty set names find the same set.
			for (DrillSet ds : drillSets) {
				if (equals(drillSetName, ds.getName())) {
					lDrillSet = ds;
					break;
				}
			}
			if (lDrillSet == null) {
				lDrillSet = new DrillSet(drillSetName);
				drillSets.add(lDrillSet);
			}
			lDrillSet.add(dp);

			// / all drill paths will be separated into sets not in set, and not
			// in set drill paths are not all visible in UI, in UI they are
			// grouped into
			// filter/up/down/template/across/others.
			if ((dp.getDrillImportance() != RWDrillPath.EnumDSSDrillImportance.DssDrillImportanceHigh && dp
					.getDrillImportance() != RWDrillPath.EnumDSSDrillImportance.DssDrillImportanceMedium)
					&& !dp.isIsWithin()) {
				continue;
			}

			switch (dp.getDrillType()) {
			case DssDrillUp:
				upDrills.add(dp);
				break;
			case DssDrillDown:
				downDrills.add(dp);
				break;
			case DssDrillTemplate:
				templateDrills.add(dp);
				break;
			case DssDrillAcross:
                /*drill-across paths that belong to a named set and are not 'drill within'
                 * are not listed on their own.
                 */
				if (dp.isIsWithin() || dp.getSetName() == null || dp.getSetName().length() == 0) {
                    acrossDrills.add(dp);
                }
				break;
			default:
				otherDrills.add(dp);
				break;
			}
		}

		// Counts are taken from the lists; sorting reorders entries but does not change sizes.
		upDrillCount = GetListCount(upDrills);
		downDrillCount = GetListCount(downDrills);
		templateDrillCount = GetListCount(templateDrills);
		acrossDrillCount = GetListCount(acrossDrills);
		otherDrillCount = GetListCount(otherDrills);
		drillSetCount = GetListCount(drillSets);

		// Sort drill path for display
		sortDrillPaths(upDrills);
		sortDrillPaths(downDrills);
		sortDrillPaths(templateDrills);
		sortDrillPaths(acrossDrills);
		sortDrillPaths(otherDrills);
		// Reorders drillSets, so set group positions follow the sorted names, with the unnamed set
		// last.
		sortDrillPathSet(drillSets);

	}

	// sort drill paths by UI importance, for the same importance, sort by name.
	private void sortDrillPaths(List<RWDrillPath> drillPaths) {
		// Sorts by importance value, then by name within each run of equal importance. Arrays.sort
		// on objects is stable, so for importances [2,1,2] with names [b,c,a], the first pass
		// gives [c,b,a] and the name pass on the run [b,a] gives [c,a,b].
		if (drillPaths == null || drillPaths.size() <= 1) {
			return;
		}

		RWDrillPath[] array = new RWDrillPath[drillPaths.size()];
		for (int i = 0; i < drillPaths.size(); i++) {
			array[i] = drillPaths.get(i);
		}

		Arrays.sort(array, 0, array.length, new Comparator<RWDrillPath>() {

			@Override
			public int compare(RWDrillPath o1, RWDrillPath o2) {
				return o1.getDrillImportance().getValue()
						- o2.getDrillImportance().getValue();
			}
		});

		int index = 0;
		// Each pass finds the end of a run of equal importance and sorts only that slice. A single
		// trailing element needs no sort.
		while (index < array.length - 1) {
			int nEndIndex = index + 1;
			while (nEndIndex < array.length) {

				if (array[nEndIndex].getDrillImportance().getValue() != array[index]
						.getDrillImportance().getValue()) {
					break;
				}
				nEndIndex++;
			}
			Arrays.sort(array, index, nEndIndex,
					new Comparator<RWDrillPath>() {

						@Override
						public int compare(RWDrillPath o1, RWDrillPath o2) {
							return o1.getName().compareToIgnoreCase(o2.getName());
						}
					});
			index = nEndIndex;
		}

		// Writes back into the same list object, so a DrillSet holding this list sees the new
		// order.
		for (index = 0; index < drillPaths.size(); index++) {
			drillPaths.set(index, array[index]);
		}
	}

	// sort system drill paths by type first, then if type is same sort by UI
	// importance, if same UI importance, sort by name
	private void sortSystemDrillPaths(List<RWDrillPath> systemDrillPaths) {
		// Orders by drill type value, then by importance within each type, then by name ignoring
		// case within each type and importance. Only the unnamed set is sorted this way.
		if (systemDrillPaths == null || systemDrillPaths.size() <= 1) {
			return;
		}
		Collections.sort(systemDrillPaths, new Comparator<RWDrillPath>() {
			@Override
			public int compare(RWDrillPath dp1, RWDrillPath dp2) {
				return dp1.getDrillType().getValue()
						- dp2.getDrillType().getValue();
			}
		});

		RWDrillPath[] array = new RWDrillPath[systemDrillPaths.size()];
		for (int i = 0; i < systemDrillPaths.size(); i++) {
			array[i] = systemDrillPaths.get(i);
		}
		int i = 0;
		// Runs here are slices of equal drill type. Sorting them by importance leaves the type
		// order from the first sort intact.
		while (i < array.length - 1) {

			int nEndIndex = i + 1;
			while (nEndIndex < array.length) {
				if (array[i].getDrillType().getValue() != array[nEndIndex]
						.getDrillType().getValue()) {
					break;
				}
				nEndIndex++;
			}
			Arrays.sort(array, i, nEndIndex, new Comparator<RWDrillPath>() {
				@Override
				public int compare(RWDrillPath o1, RWDrillPath o2) {
					return o1.getDrillImportance().getValue()
							- o2.getDrillImportance().getValue();
				}
			});
			i = nEndIndex;
		}

		i = 0;
		// Runs now need equal type and equal importance before the name sort is applied.
		while (i < array.length - 1) {
			int nEndIndex = i + 1;
			while (nEndIndex < array.length) {
				if (array[i].getDrillType().getValue() != array[nEndIndex]
						.getDrillType().getValue()
						|| array[i].getDrillImportance().getValue() != array[nEndIndex]
								.getDrillImportance().getValue()) {

					break;
				}
				nEndIndex++;
			}
			Arrays.sort(array, i, nEndIndex, new Comparator<RWDrillPath>() {
				@Override
				public int compare(RWDrillPath o1, RWDrillPath o2) {
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			});
			i = nEndIndex;
		}
		for (i = 0; i < systemDrillPaths.size(); i++) {
			systemDrillPaths.set(i, array[i]);
		}
	}

	// sort drill path set by set name, for not in set drill path set, put it at
	// last
	private void sortDrillPathSet(List<DrillSet> drillSets) {
		// An empty list has nothing to reorder. A null or empty name marks the unnamed set, and
		// only one such set exists because classification merges those names.
		if (drillSets == null || drillSets.size() <= 0) {
			return;
		}
		DrillSet systemSet = null;
		for (int i = 0; i < drillSets.size(); i++) {
			String name = drillSets.get(i).getName();
			if (name == null || name.length() == 0) {
				systemSet = drillSets.get(i);
				// The loop breaks right after removing, so the shifted indexes are not read.
				drillSets.remove(systemSet);
				break;
			}
		}

		// Only named sets remain here, ordered by name ignoring case.
		Collections.sort(drillSets, new Comparator<DrillSet>() {
			@Override
			public int compare(DrillSet o1, DrillSet o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});

		for (int i = 0; i < drillSets.size(); i++) {
			DrillSet ds = drillSets.get(i);
			sortDrillPaths(ds.getDrillPaths());
		}

		if (systemSet != null && systemSet.size() > 1) {
			sortSystemDrillPaths(systemSet.getDrillPaths());
		}
		if (systemSet != null) {
			// The unnamed set is added back after sorting, so it is always last among the set
			// groups.
			drillSets.add(systemSet);
		}

	}

	/**
	 * Holds the paths sharing one set name. The stored name may be null, but getName maps null to
	 * "" so name comparisons and sorting never see null.
	 */
	private static class DrillSet {
		String name;
		List<RWDrillPath> drillPaths = new ArrayList<RWDrillPath>();

		DrillSet(String lName) {
			this.name = lName;
		}

		public String getName() {
			if (name == null) {
				return "";
			}
			return name;
		}

		public int size() {
			return drillPaths.size();
		}

		public void add(RWDrillPath dp) {
			if (dp != null) {
				drillPaths.add(dp);
			}
		}

		/**
		 * Throws for an index outside the list. Callers check the index with validChildPosition
		 * first.
		 */
		public RWDrillPath get(int location) {
			return drillPaths.get(location);
		}

		public List<RWDrillPath> getDrillPaths() {
			return this.drillPaths;
		}
	}

	/**
	 * Treats a null list as empty.
	 */
	private static int GetListCount(List<?> list) {
		return (list == null) ? 0 : list.size();
	}

	/**
	 * Null and empty strings count as equal, and two nulls match through the identity test, so no
	 * branch calls a method on null.
	 */
	private static boolean equals(String a, String other) {
		return ((a == other)
				|| (a == null && other.isEmpty())
				|| (other == null && a.isEmpty())
				|| ((a != null && other != null) && a.equals(other)));
	}
}
