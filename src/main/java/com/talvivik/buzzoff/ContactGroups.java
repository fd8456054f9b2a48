/*
 * Loads the device's contact groups into two static collections that every instance shares: a map
 * from group row ID to a display title, and a sorted list of unique titles headed by three fixed
 * choices. loadGroups fills both from the contacts provider, maps provider-specific titles onto
 * app names, and adds the pseudo IDs 0, -2 and -1 for the fixed choices. updateAllowGroups turns
 * the group names stored in preferences into space-separated ID strings. isContactAllowed later
 * parses those strings to test whether a caller's contact belongs to one of the groups. The
 * collections must be loaded before hasGroupNamed, getGroupNames, countCustomGroups or
 * indexOfGroup is called.
 */
package com.talvivik.buzzoff;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class to load the list of contact groups,
 * and retieve the group IDs for specific people.
 */
public class ContactGroups {


    /**
     * Used for resources, preferences and content queries; updateAllowGroups takes its own context
     * parameter instead.
     */
    private Context context;
    /**
     * Sorted unique group titles with the none, known and all entries at indexes 0, 1 and 2; it is
     * static, so a reload through any instance is seen by all of them.
     */
    private static ArrayList<String> groupNames;
    /**
     * Group row ID to title, in provider order followed by the three pseudo IDs; several IDs can
     * share one title, for example when both a favorites group and a starred group are mapped onto
     * the favorites name.
     */
    private static Map<Integer,String> groupsById;

    //constructor
    public ContactGroups(Context c) {
        context = c;
    }


    /**
     * Return a list of all group IDs with the specified name
     * @param groupName The name of the group to lookup
     * @return A list of the Group IDs
     */
    private ArrayList<Integer> findGroupIds(String groupName) {
        // Scans every entry in map order and collects the keys whose title equals groupName
        // exactly; an unknown name gives an empty list. Example: groups 5 and 9 both titled
        // "Family" give [5, 9].
        ArrayList<Integer> ids = new ArrayList<Integer>();

        Set set = groupsById.entrySet();
        Iterator iterator = set.iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (groupName.equals(entry.getValue())) {
                ids.add((Integer) entry.getKey());
            }
        }

        return ids;
    }


    /**
     * This loads the list of groups from the android system so that
     * you can have more flexible settings in the app.
     */
    private void loadGroups() {

        String[] CONTACT_PROJECTION = new String[] {
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.GROUP_VISIBLE,
                ContactsContract.Groups.SUMMARY_COUNT,
                ContactsContract.Groups.DELETED
        };

        // By default we always have a Favorites group
        String favGroup = context.getResources().getString(R.string.groupFavorites);
        String emergGroup = context.getResources().getString(R.string.groupEmergency);


        // The previous map is emptied before a fresh map replaces it, so any holder of the old map
        // sees it empty.
        if (groupsById != null && !groupsById.isEmpty()) {
            groupsById.clear();
        }

        // A mapping between the group id and the title
        groupsById = new LinkedHashMap<Integer, String>();


        Cursor cursor = null;
        Log.d("buzzoff", "Load groups");
        try {
            // Only groups not marked deleted are read; the summary URI supplies the member count
            // used below.
            String sel = "deleted=0";
            cursor = context.getContentResolver().query(
                    ContactsContract.Groups.CONTENT_SUMMARY_URI, CONTACT_PROJECTION, sel, null, null);
            if(cursor != null){
                if(cursor.getCount() > 0){
                    final int idIndex = cursor.getColumnIndex(ContactsContract.Groups._ID);
                    final int displayNameIndex = cursor.getColumnIndex(ContactsContract.Groups.TITLE);
                    final int cntIdx = cursor.getColumnIndex( ContactsContract.Groups.SUMMARY_COUNT );
                    cursor.moveToFirst();
                    do{
                        String groupId = cursor.getString(idIndex);
                        String groupTitle = cursor.getString(displayNameIndex);
                        int memcnt = cursor.getInt(cntIdx);

                        Log.d("buzzoff", "Group:"+groupTitle+", id:"+groupId+", cnt:"+memcnt);
                        // Groups without members are dropped; continue inside this do-while still
                        // runs moveToNext in the loop condition, so the cursor advances.
                        if (memcnt < 1)
                            continue;
                        // A missing or empty title is kept under a fixed fallback name rather than
                        // dropped.
                        if (groupTitle == null || groupTitle.isEmpty())
                            groupTitle = "Misplaced";

                        // The order of tests matters: a title containing "My Contacts" is skipped
                        // before any prefix handling, a "Favorite_" title becomes the favorites
                        // name, and only otherwise is the "Group:" prefix stripped, so "Group:
                        // ICE" becomes "ICE".
                        if (groupTitle.contains("My Contacts")) {
                            continue;
                        } else if (groupTitle.contains("Favorite_")) {
                            groupTitle = favGroup;
                        } else if (groupTitle.contains("Group:")) {
                            // strip the "Group:" prefix
                            int idx = groupTitle.indexOf("Group:") + "Group:".length();
                            groupTitle = groupTitle.substring(idx).trim();
                        }

                        // Runs on the possibly stripped title, so "Group: ICE" ends up under the
                        // emergency name and a starred group joins the favorites name.
                        if (groupTitle.contains("Starred in Android")) {
                            groupTitle = favGroup;
                        } else if (groupTitle.equals("ICE")) {
                            groupTitle = emergGroup;
                        }

                        // The ID is read as a string and parsed; a non-numeric value throws, and
                        // the catch below ends the scan while keeping the groups read so far.
                        groupsById.put(Integer.valueOf(groupId), groupTitle);
                    } while (cursor.moveToNext());
                }
            }
        }catch(Exception e){
            // Query failures are only logged, and toasted in debug mode; the fixed entries below
            // are still added afterwards.
            Log.e("ERROR", e.toString());
            if( MainActivity.debugMode ) {
                Toast.makeText(context, "ERROR: " + e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        // Titles are de-duplicated through a set and then sorted, so groups that share a name
        // appear once in the list.
        Set<String> uniqueGroupNames = new HashSet<String>();
        for (Map.Entry optionEntry : groupsById.entrySet()) {
            String val = (String)optionEntry.getValue();
            uniqueGroupNames.add(val);
        }
        ArrayList<String> groupArray = new ArrayList<String>(uniqueGroupNames);
        Collections.sort(groupArray);

        // The fixed choices are inserted after sorting so they stay at indexes 0 to 2, which
        // countCustomGroups and indexOfGroup rely on.
        groupArray.add(0, context.getResources().getString(R.string.groupNone));
        groupArray.add(1, context.getResources().getString(R.string.groupKnown));
        groupArray.add(2, context.getResources().getString(R.string.groupAll));
        groupNames = groupArray;

        // These pseudo IDs let groupIdsString resolve the fixed names too. When no real group
        // shares the name, none gives "0", known gives "-2" (which isContactAllowed treats as any
        // contact) and all gives "-1".
        groupsById.put(0, context.getResources().getString(R.string.groupNone));
        groupsById.put(-2, context.getResources().getString(R.string.groupKnown));
        groupsById.put(-1, context.getResources().getString(R.string.groupAll));
        Log.d("buzzoff", "end of Load groups");

    }



    /**
     * @return true if allow groups are changed and a reset needs to be done.
     */
    public boolean updateAllowGroups(Context context) {
        // Checks four name and ID preference pairs: day and night calls, and day and night
        // messages. For each chosen group name other than none, the ID string is rebuilt from the
        // current groups and written only if it differs from the stored one, whose default is "0".
        // Example: "Family" stored as "5" but now mapped to 5 and 9 gives "5 9", which is written
        // and marks a reset.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        boolean isDirty = false;
        String noGroup = context.getResources().getString(R.string.groupNone);
        // Groups load lazily on first use; an already loaded map is not refreshed here, so groups
        // added to the provider appear only after reload.
        if (groupsById == null || groupsById.isEmpty())
            loadGroups();


        Log.d("buzzoff", "Update allow groups");

        // Update the list of contacts IDs which are in the allow group
        String callGroup = prefs.getString("groupAllowed", noGroup);
        // The none choice is compared ignoring case and leaves its ID preference untouched.
        if (!callGroup.equalsIgnoreCase(noGroup)) {
            String newIds = groupIdsString(callGroup);
            String oldIds = prefs.getString("allow_day_ids", "0");
            if (!oldIds.equals(newIds)) {
                editor.putString("allow_day_ids", newIds);
                Log.i("buzzoff", "Update allow day call group "+ callGroup+" ["+newIds+"]");
                isDirty = true;
            }
        }

        callGroup = prefs.getString("groupAllowedNight", noGroup);
        if (!callGroup.equalsIgnoreCase(noGroup)) {
            String newIds = groupIdsString(callGroup);
            String oldIds = prefs.getString("allow_night_ids", "0");
            if (!oldIds.equals(newIds)) {
                editor.putString("allow_night_ids", newIds);
                Log.i("buzzoff", "Update allow night call group "+ callGroup+" ["+newIds+"]");
                isDirty = true;
            }
        }


        callGroup = prefs.getString("allow_day_sms_name", noGroup);
        if (!callGroup.equalsIgnoreCase(noGroup)) {
            String newIds = groupIdsString(callGroup);
            String oldIds = prefs.getString("allow_day_sms_ids", "0");
            if (!oldIds.equals(newIds)) {
                editor.putString("allow_day_sms_ids", newIds);
                Log.i("buzzoff", "Update allow day sms group "+ callGroup+" ["+newIds+"]");
                isDirty = true;
            }
        }
        callGroup = prefs.getString("allow_night_sms_name", noGroup);
        if (!callGroup.equalsIgnoreCase(noGroup)) {
            String newIds = groupIdsString(callGroup);
            String oldIds = prefs.getString("allow_night_sms_ids", "0");
            if (!oldIds.equals(newIds)) {
                editor.putString("allow_night_sms_ids", newIds);
                Log.i("buzzoff", "Update allow night sms group "+ callGroup+" ["+newIds+"]");
                isDirty = true;
            }
        }

        // All changes are committed together in one asynchronous apply, and only when something
        // changed.
        if (isDirty)
            editor.apply();
        return isDirty;
    }

    /**
     * Forces a fresh query even when groups are already loaded, unlike updateAllowGroups.
     */
    public void reload() {

        if (groupsById != null && !groupsById.isEmpty()) {
            groupsById.clear();
        }
        loadGroups();
    }

    /**
     * Uses the same exact-title scan as findGroupIds but stops at the first match; it throws if
     * groups were never loaded, since groupsById is then still null.
     */
    public boolean hasGroupNamed(String groupName) {
        Set set = groupsById.entrySet();
        Iterator iterator = set.iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (groupName.equals(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parse a list of integers representing IDs of groups
     * @param strGroupIdsSeparatedBySpaces space separated group IDs
     * @return the parsed IDs in reverse order, or a single 0 if the string is empty
     */
    private ArrayList<Integer> parseGroupIds(String strGroupIdsSeparatedBySpaces) {

        ArrayList<Integer> groupIds = new ArrayList<Integer>();
        // Null or empty input yields a list holding only 0, so callers always get a non-empty
        // list.
        if (strGroupIdsSeparatedBySpaces == null || strGroupIdsSeparatedBySpaces.isEmpty() ) {
            groupIds.add(0);
            return groupIds;
        }

        // Splitting on a single space means a doubled space gives an empty token, and any
        // non-numeric token makes parseInt throw; isContactAllowed catches that and returns false.
        // Example: "5 9" parses to [9, 5].
        String[] ids = strGroupIdsSeparatedBySpaces.split(" ");
        for (int ii = ids.length-1; ii >= 0; --ii) {
            String id = ids[ii].trim();
            groupIds.add( Integer.parseInt(id));
        }

        return groupIds;
    }


    /**
     * Return if a contact number is in a specific group or not
     * @param number the phone number to look up
     * @param allowedGroupIds space separated group IDs, or "-2" for any known contact
     * @return true if the number belongs to a contact in one of the groups
     */
    public boolean isContactAllowed(String number, String allowedGroupIds) {

        Log.d("buzzoff","Lookup "+number+" in group "+allowedGroupIds);

        boolean inGroup = false;
        Cursor contactLookupCursor = null;
        Cursor groupCursor = null;

        try{
            // The number is encoded and appended to the phone lookup filter URI, which returns the
            // contacts whose phone entries match it; no match means an unknown number and a false
            // result.
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            String[] columnsToReturn = new String[] {
                    ContactsContract.PhoneLookup._ID
                    ,  ContactsContract.PhoneLookup.DISPLAY_NAME
            };

            String orderBy = ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
            contactLookupCursor  = context.getContentResolver().query(lookupUri, columnsToReturn, null, null, orderBy);
            if( contactLookupCursor !=null && contactLookupCursor.getCount() !=0 ){
                // The "-2" known choice accepts any matching contact without looking at its
                // groups.
                if(allowedGroupIds.equals("-2")) { // known group
                    inGroup = true;
                    Log.d("buzzoff","Contact is known");
                } else {
                    ArrayList<Integer> groupIds = parseGroupIds(allowedGroupIds);

                    // prev holds the last contact ID checked, so consecutive rows for the same
                    // contact are queried once; continue still advances through the loop
                    // condition.
                    long prev = -1;
                    contactLookupCursor.moveToFirst();
                    do {
                        int col = contactLookupCursor.getColumnIndex(ContactsContract.Data._ID);
                        long contactId = contactLookupCursor.getLong(col);
                        if (contactId == prev) {
                            continue;
                        }
                        String strContactId = ""+contactId;

                        // Check the group membership of the phone number
                        inGroup = false;
                        // Fetches the group membership data rows for this contact and compares
                        // their group row IDs with the allowed list; inGroup was reset above, so
                        // only a match for this contact counts.
                        try {
                            groupCursor = context.getContentResolver().query(
                                    ContactsContract.Data.CONTENT_URI,
                                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                                    ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + "=?",
                                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, strContactId}, null);

                            if (groupCursor.getCount() > 0) {
                                String allgroups = "";
                                groupCursor.moveToFirst();
                                do {
                                    int groupColumn = groupCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
                                    int id = groupCursor.getInt(groupColumn);
                                    allgroups += id +" ";
                                    // The first matching group ends this inner loop, and the outer
                                    // loop condition then stops at this contact too.
                                    if (groupIds.contains(id)) {
                                        inGroup = true;
                                        break;
                                    }
                                } while(groupCursor.moveToNext());

                                Log.d("buzzoff","Contact "+number+" in groups "+allgroups+
                                "\n");
                            }
                        } catch (Exception e) {
                            // A failed membership query, including a null cursor, only skips this
                            // contact, and the loop moves on to the next one.
                            Log.e("Error", "Error in loadContactGroupRecord : " + e.toString());
                        }
                        finally {
                            if(groupCursor != null)
                                groupCursor.close();
                        }
                        prev = contactId;
                    } while(!inGroup && contactLookupCursor.moveToNext());

                    Log.d("buzzoff","Contact is"+(inGroup?" ":" NOT ")+"in the allow group");

                }
            } else {
                Log.d("buzzoff","unrecognized number");
            }
        } catch (Exception e) {
            Log.e("Error", "Error in loadContactRecord : " + e.toString());
        }
        finally {
            if(contactLookupCursor != null)
                contactLookupCursor.close();
        }
        // Failures caught above, such as a bad ID string, leave the result false.
        return inGroup;
    }

    /**
     * Take a string list of the different groups and return these strings as
     * one big string that has their IDs (which can be stored and compared to a number )
     * @param s the group name
     * @return the space separated IDs of all groups with that name
     */
    public String groupIdsString(String s) {
        // Joins the IDs from findGroupIds with single spaces in map order, so [5, 9] becomes "5
        // 9"; an unknown name gives "", which parseGroupIds turns into a list holding 0.
        String result = "";
        ArrayList keys = findGroupIds(s);
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            Integer key = (Integer)i.next();
            result += key + " ";
        }

        return result.trim();
    }

    public String[] getGroupNames() {

        // Copies the list into a new array, so changes to the returned array don't reach the
        // shared list.
        String[] aGroupNames = new String[groupNames.size()];
        aGroupNames = groupNames.toArray(aGroupNames);
        return aGroupNames;
    }

    /**
     * Counts the names after the three fixed entries, so it is 0 when the provider supplied no
     * usable groups.
     */
    public int countCustomGroups() {
        // remove the first three groups
        // presuming they are the hard-coded groups
        return groupNames.size() - 3;
    }

    // Index of the named group, or 0 if it is not in the list
    public int indexOfGroup(String groupName) {
        // Unknown names fall back to index 0, the none entry.
        boolean contains = groupNames.contains(groupName);
        return contains ? groupNames.indexOf(groupName) : 0;
    }
}
