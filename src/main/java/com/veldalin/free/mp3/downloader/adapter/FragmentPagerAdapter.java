/*
 * A pager adapter keeps its pages as fragments in a list and attaches them to the pager container
 * through the FragmentManager. instantiateItem adds a fragment the first time and shows it
 * afterwards. destroyItem only hides it, so off-screen pages keep their views and state. Titles
 * live in a separate list and are used only when their count matches the fragment count. Because
 * getItemPosition returns POSITION_NONE, every notify makes the pager rebuild all pages, and all
 * transactions commit with state loss allowed.
 */
package com.veldalin.free.mp3.downloader.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentPagerAdapter extends PagerAdapter {
    /**
     * Public, so direct edits bypass notifyDataSetChanged.
     */
    public List<Fragment> fragmentList=new ArrayList<>();

    private List<String> titles=new ArrayList<>();

    FragmentManager manager;

    public FragmentPagerAdapter(FragmentManager manager) {
        this.manager=manager;
    }

    public void add(Fragment fragment){
        fragmentList.add(fragment);
        notifyDataSetChanged();
    }

    public void addAll(List<Fragment> fragments){
        fragmentList.addAll(fragments);
        notifyDataSetChanged();
    }

    /**
     * 在 addAll or  add 方法之前
     * @param titles
     */
    public void addTitles(List<String> titles){
        this.titles.addAll(titles);
    }

    public void addTitle(String title){
        titles.add(title);
    }

    public void remove(int position){
        // Out-of-range positions are ignored; the fragment is detached from the manager before it
        // leaves the list.
        if (position < fragmentList.size()){
            Fragment fragment = fragmentList.get(position);
            if (fragment.isAdded()){
                FragmentTransaction ft = manager.beginTransaction();
                ft.remove(fragment);
                ft.commitAllowingStateLoss();
            }
            fragmentList.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment=fragmentList.get(position);
        FragmentTransaction ft=manager.beginTransaction();
        // The fragment goes into the pager container by its id the first time; later it was only
        // hidden by destroyItem, so showing it is enough.
        if(!fragment.isAdded()) {
            ft.add(container.getId(),fragment);
        } else {
            ft.show(fragment);
        }
        ft.commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches a pager child to a page by the fragment's own view.
        return view==((Fragment)object).getView();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With 3 fragments and 2 titles the sizes differ, so every page falls back to the default
        // title.
        if(titles.size()>0&&titles.size()==fragmentList.size()){
            return titles.get(position);
        }
        return super.getPageTitle(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The list may already have shrunk through remove or clear when the pager destroys the old
        // page.
        if(position>=getCount()){
            return;
        }
        Fragment fragment=fragmentList.get(position);
        FragmentTransaction ft=manager.beginTransaction();
        ft.hide(fragment);
        ft.commitAllowingStateLoss();
    }

    public void clear() {
        // One transaction detaches every added fragment before the list is emptied.
        FragmentTransaction ft =manager.beginTransaction();
        for (Fragment fragment : fragmentList) {
            if (fragment.isAdded())
                ft.remove(fragment);
        }
        ft.commitAllowingStateLoss();
        fragmentList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces the pager to destroy and re-instantiate every page on each notify, so removals
        // and reorders show.
        return POSITION_NONE;
    }
}
