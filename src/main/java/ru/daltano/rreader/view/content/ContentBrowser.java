/*
 * Lets the user pick a place in a tree of content links taken from the application, starting at
 * the level that holds the reading position given by the CURRENT_POS extra. Selection flags along
 * the path to that position are computed first, then used to descend into the tree, pushing each
 * parent list on a stack. Clicking an entry goes back up, opens a child level, or returns the
 * chosen link's position as the string extra RETURN_POS with RESULT_OK. Back returns
 * RESULT_CANCELED.
 */
package ru.daltano.rreader.view.content;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ru.daltano.rreader.Constants;
import ru.daltano.rreader.R;
import ru.daltano.rreader.ReaderApp;
import ru.daltano.rreader.loader.data.RootTreeContentLink;
import ru.daltano.rreader.loader.data.TreeContentLink;
import ru.daltano.rreader.view.NamedAdapter;

public class ContentBrowser extends ListActivity implements Constants {
	
	/**
	 * List shown right now; below the top level its first entry is a RootTreeContentLink carrying
	 * the parent's name, which leads back up.
	 */
	List<TreeContentLink> current;
	
	private long currentPosition;
	
	/**
	 * Levels above the shown one, each already in shown form, so a popped list can be displayed
	 * without wrapping it again.
	 */
	private Stack<List<TreeContentLink>> stack;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		checkOrientation();
		currentPosition = getIntent().getLongExtra("CURRENT_POS", 0L);
		init();
	}

    private void checkOrientation(){
        String value = PreferenceManager.getDefaultSharedPreferences(this).getString("screen.orientation", "none");
        if (!value.equalsIgnoreCase("none")){
            int orientation;
            if (value.equalsIgnoreCase("landscape")){
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            else{
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            setRequestedOrientation(orientation);
        }
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override 
    public void onBackPressed() {
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i);
        try {Thread.sleep(500L);} catch (InterruptedException e) {e.printStackTrace();}
        ContentBrowser.this.finish();
    }
		
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
    /**
     * fillSelected must run before fillStack, which follows the selected flags it sets; the list
     * fillStack returns is already wrapped, hence browseTo with a null parent.
     */
    private void init() {
        stack = new Stack<List<TreeContentLink>>();
        List<TreeContentLink> links = ((ReaderApp) getApplication()).getContent();
        fillSelected(links, currentPosition);
        links = fillStack(links);
        browseTo(null, links);
    }
    
    /**
     * At each level, descends into the first selected link that has children; a level with no such
     * link ends the descent and is returned as is.
     */
    private List<TreeContentLink> fillStack(List<TreeContentLink> links) {
        for (TreeContentLink link : links) {
            if (link.isSelected() && link.getLinksSize() > 0) {
                stack.push(links);
                links = fillStack(wrap(link, link.getLinks()));
                break;
            }
        }
        return links;
    }
    
    private void browseTo(TreeContentLink parent, List<TreeContentLink> list) {
        current = wrap(parent, list);
        fill(current);
    }

    private List<TreeContentLink> wrap(TreeContentLink parent, List<TreeContentLink> list) {
        List<TreeContentLink> current;
        if (parent == null) {
            current = list;
        } else {
            current = new ArrayList<TreeContentLink>();
            current.add(new RootTreeContentLink(parent.getName()));
            current.addAll(list);
        }
        return current;
    }

    private void select(TreeContentLink link) {
        Intent i = new Intent();
        i.putExtra("RETURN_POS", "" + link.getPosition());
        setResult(RESULT_OK, i);
        ContentBrowser.this.finish();
    }
    
	private void fill(List<TreeContentLink> list) {
		// Return entries get the btn_return icon; other rows get icon id 0.
		ArrayAdapter<TreeContentLink> adapter = new NamedAdapter<TreeContentLink>(this, R.layout.row, list, R.drawable.btn_return, 0);
		setListAdapter(adapter);
	}
	
    /**
     * Assumes links are ordered by ascending position and returns the last one whose position is
     * not past the given one. With positions 0, 100 and 250 and a position of 180, the loop stops
     * at 250 and returns the link at 100. An empty list, or a first link already past the
     * position, gives null.
     */
    private TreeContentLink findSelected(List<TreeContentLink> list, long position) {
        int selected = -1;
        for (TreeContentLink link : list) {
            if (link.getPosition() > position) break;
            ++selected;
        }
        return selected != -1? list.get(selected) : null;
    }
    
    /**
     * Clears every flag in the whole tree first, so only one chain, from the top level down, ends
     * up selected.
     */
    private void fillSelected(List<TreeContentLink> list, long position) {
        clearSelectedLevel(list);
        fillSelectedLevel(list, position);
    }
    
    private void clearSelectedLevel(List<TreeContentLink> list) {
        for (TreeContentLink link : list) {
            link.setSelected(false);
            if (link.getLinksSize() > 0) clearSelectedLevel(link.getLinks());
        }
    }
    
    private void fillSelectedLevel(List<TreeContentLink> list, long position) {
        TreeContentLink selected = findSelected(list, position);
        if (selected != null) {
            selected.setSelected(true);
            if (selected.getLinksSize() > 0) fillSelectedLevel(selected.getLinks(), position);
        }
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		TreeContentLink selected = current.get(position);
		// Return entry: show the parent level saved on the stack.
		if (selected instanceof RootTreeContentLink) {
            browseTo(null, stack.pop());
		} else if (selected.getLinksSize() > 0) {
            stack.push(current);
            browseTo(selected, selected.getLinks());
		} else {
			select(selected);
		}
	}
	
}
