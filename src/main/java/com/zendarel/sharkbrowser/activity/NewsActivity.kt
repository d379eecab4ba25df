/*
 * Shows a swipeable tab strip of news pages, with one page for each category the presenter
 * returns. onCreate inflates the layout and asks the presenter for categories. The presenter
 * answers through the contract callbacks. On success, each category adds a NewsFragment built from
 * its nameEN and a tab title from its nameCN, and then the pager and tabs are wired up.
 */
package com.zendarel.sharkbrowser.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.adapter.base.CommonFragmentPagerAdapter
import com.zendarel.sharkbrowser.db.bean.NewsCategoryBean
import com.zendarel.sharkbrowser.fragment.NewsFragment
import com.zendarel.sharkbrowser.presenter.NewsCategoryContract
import com.zendarel.sharkbrowser.presenter.NewsCategoryPresenter
import com.calsavik.ext.logTagged
import kotlinx.android.synthetic.main.activity_news.*

class NewsActivity : BaseActivity(), NewsCategoryContract.View {
    private val TAG = NewsActivity::class.java.simpleName
    private val fragmentList = ArrayList<Fragment>()
    private val titleList = ArrayList<String>()
    // The presenter is built with this activity as its view, so results come back through the
    // callbacks below.
    private val presenter = NewsCategoryPresenter(this)

    override fun getNewsCategorySuccess(newsCategoryBean: NewsCategoryBean) {
        logTagged(TAG, newsCategoryBean.toString())

        viewPager.offscreenPageLimit = 2
        // Both lists are filled in the same loop, so index i in each refers to the same category.
        for (i in 0 until newsCategoryBean.categoryList.size) {
            fragmentList.add(NewsFragment.newInstance(newsCategoryBean.categoryList[i].nameEN))
            titleList.add(newsCategoryBean.categoryList[i].nameCN)
        }
        val adapter = CommonFragmentPagerAdapter(supportFragmentManager, fragmentList, titleList)
        viewPager.adapter = adapter
        // This runs after the adapter is set so the tabs take their labels from the adapter's
        // titles.
        tabLayout.setupWithViewPager(viewPager)
    }

    override fun getNewsCategoryStart() {

    }

    override fun getNewsCategoryFail(status: String, msg: String) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        // The request is made after setContentView because the success callback uses viewPager and
        // tabLayout from this layout.
        presenter.getNewsCategory()
    }
}
