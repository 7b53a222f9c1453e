/*
 * Keeps one shared selection state for the whole process: a tree of selectable groups built from
 * JSON, a flat list of picked users, a cached search result array and a list of check-change
 * listeners. setSelecter(parent, array, select) builds the tree recursively, and getSelecterByid
 * searches it depth-first. updateListSelectNum pushes a group's selected state down to all its
 * descendants and, on deselect, drops the picked users that belong to those groups. Because
 * getInstance always hands back the same object, every caller sees and changes the same lists
 * until cleanSelect empties them.
 */
package com.calberio.ai.bean;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Selector
{
    /**
     * Created on the first getInstance call and reused by every later caller.
     */
    private static Selector mSelector;

    /**
     * Top-level nodes only; deeper nodes live in each node's cates list.
     */
    private ArrayList<Select> mSelecters = new ArrayList<>();

    /**
     * Stays null until the first call to any of the three listener methods, each of which creates
     * it on demand.
     */
    private ArrayList<CheckChangeListener> mCheckListeners;
    /**
     * Picked users; addUser keeps at most one entry per group, user and type triple.
     */
    private ArrayList<User> mUsers = new ArrayList<>();
    private JSONArray mSearchUsers;

    public static Selector getInstance()
    {
        if (mSelector == null)
        {
            mSelector = new Selector();
        }
        return mSelector;
    }

    public void addSelecter(Select selecter)
    {
        if (mSelecters == null)
        {
            mSelecters  = new ArrayList<>();
        }
        mSelecters.add(selecter);
    }

    /**
     * Adding (3, 7, 1) twice leaves a single entry, because hasUser matches on all three fields.
     */
    public void addUser(int groupId, int userId, int userType)
    {
        if (!hasUser(groupId, userId, userType))
        {
            mUsers.add(new User(groupId, userId, userType));
        }
    }

    /**
     * Listeners are left registered; only the tree, the users and the search result are reset.
     */
    public void cleanSelect()
    {
        mSelecters.clear();
        mUsers.clear();
        mSearchUsers = null;
    }

    public JSONArray getSearchUser() {
        return mSearchUsers;
    }

    /**
     * Pass null to start from the top-level list. A node matches only when both id and userType
     * are equal, so the same id under a different type counts as a different node. Returns the
     * first match in pre-order, or null if there is none.
     */
    public Select getSelecterByid(Select select, int id, int userType) {
        if (select == null) {
            for (Select s : mSelecters) {
                if (s.id == id && userType == s.userType) {
                    return s;
                }
                // Descends into this node's children before moving on to the next sibling.
                Select cate = getSelecterByid(s, id, userType);
                if (cate != null)
                    return cate;
            }
        } else {
            for (Select s : select.cates) {

                if (s.id == id && userType == s.userType) {
                    return s;
                }
                Select cate = getSelecterByid(s, id, userType);
                if (cate != null)
                    return cate;

            }
        }
        return null;
    }

    public ArrayList<Select> getSelecterList()
    {
        if (mSelecters == null)
        {
            mSelecters  = new ArrayList<>();
        }
        return mSelecters;
    }

    public ArrayList<User> getUserList()
    {
        if (mUsers == null)
        {
            mUsers  = new ArrayList<>();
        }
        return mUsers;
    }

    public boolean hasUser(int groupId, int userId, int userType)
    {
        for (User user : mUsers)
        {
            if (user.groupId == groupId && user.userId == userId && user.userType == userType)
            {
                return true;
            }
        }
        return false;
    }

    public void removeCheckChangeListener(CheckChangeListener checkChangeListener) {
        if (mCheckListeners == null) {
            mCheckListeners = new ArrayList<>();
        }
        if (checkChangeListener != null) {
            mCheckListeners.remove(checkChangeListener);
        }
    }

    /**
     * Removes only the first matching entry; returning right after the remove stops the for-each
     * from stepping over a list it has just changed, which would throw
     * ConcurrentModificationException.
     */
    public void removeUser(int groupId, int userId, int userType)
    {
        for (User user : mUsers)
        {
            if (user.groupId == groupId && user.userId == userId && user.userType == userType)
            {
                mUsers.remove(user);
                return;
            }
        }
    }

    /**
     * Calls listeners in the order they were added; with none registered nothing happens.
     */
    public void sendCheckChangeMsg(int check) {
        if (mCheckListeners == null) {
            mCheckListeners = new ArrayList<>();
        }
        for(CheckChangeListener listener :  mCheckListeners) {
            listener.check(check);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is called twice per message.
     */
    public void setCheckChangeListener(CheckChangeListener checkChangeListener) {
        if (mCheckListeners == null) {
            mCheckListeners = new ArrayList<>();
        }
        mCheckListeners.add(checkChangeListener);
    }

    public void setSearchUser(JSONArray searchUsers) {
        mSearchUsers = searchUsers;
    }

    public void setSelecter(Select selecter) {
        mSelecters.add(selecter);
    }

    /**
     * On select, each node's selectNum becomes its num; on deselect it becomes 0 (a node with num
     * 5 ends with selectNum 0). Deselecting also removes users whose groupId equals this node's
     * id, whatever their type, and for each child the users of that child's id with the given
     * userType.
     */
    public void updateListSelectNum(Select select, boolean selected, int userType) {
        if (select == null) {
            return;
        }
        select.selectNum = selected ? select.num : 0;
        if (!selected) {
            // Removing through the iterator lets entries be dropped during the walk.
            Iterator<User> iter = Selector.getInstance().getUserList().iterator();
            while (iter.hasNext()) {
                User user = iter.next();
                if ( user.groupId == select.id) {
                    iter.remove();
                }
            }
        }

        // The child's selectNum is set here, and the recursive call sets it again and continues to
        // the grandchildren.
        for (Select sele : select.cates) {
            sele.selectNum = selected ? sele.num : 0;
            updateListSelectNum(sele, selected, userType);
            if (!selected) {
                removeUser(sele.id, userType);
            }
        }

    }

    /**
     * Builds nodes with selectNum 0.
     */
    public void setSelecter(Select parentSelect, JSONArray array) {
        setSelecter(parentSelect, array, false);
    }

    /**
     * Entries that are not JSON objects are skipped. num comes from "num" when present; otherwise
     * it is the size of the array the entry sits in, so four entries without "num" each get num 4.
     * Nodes are appended without clearing, so a second call with the same data adds duplicates.
     */
    public void setSelecter(Select parentSelect, JSONArray array, boolean select)
    {
        if (array != null && array.length() > 0)
        {
            JSONObject object;
            for (int i = 0; i < array.length(); i++)
            {
                object = array.optJSONObject(i);
                if (object != null) {
                    Select selecter = new Select(object.optInt("id"));
                    selecter.name = object.optString("name");
                    selecter.userType = object.optInt("user_type");
                    if (object.has("num")) {
                        selecter.num = object.optInt("num");
                    } else {
                        selecter.num = array.length();
                    }
                    selecter.selectNum = 0;
                    selecter.type = object.optInt("type");
                    if (select) {
                        selecter.selectNum = selecter.num;
                    }
                    if (parentSelect == null)
                    {

                        mSelecters.add(selecter);
                    } else {
                        parentSelect.cates.add(selecter);
                    }
                    // Children are built with the same select flag, so a selected parent yields
                    // selected descendants.
                    if (object.has("cates")) {
                        setSelecter(selecter, object.optJSONArray("cates"), select);
                    }
                }

            }
        }
    }

    /**
     * Removes every user of that group and type, unlike the three-argument version, which removes
     * at most one.
     */
    public void removeUser(int groupId, int userType)
    {
        Iterator<User> iter = mUsers.iterator();
        while (iter.hasNext()) {
            User user = iter.next();
            if ( user.groupId == groupId && user.userType == userType) {
                iter.remove();
            }
        }
        System.out.println("=====removeUser s");
    }

    /**
     * Receives the int passed to sendCheckChangeMsg.
     */
    public interface CheckChangeListener
    {
        void check(int type);
    }
}
