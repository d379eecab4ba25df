/*
 * Keeps a record of installed plugins and their enabled flags in one private SharedPreferences
 * file: the plugin list is stored as Gson JSON under a single key, and each plugin's enabled flag
 * is a boolean keyed by its effect string. Install and uninstall work by reading the list, editing
 * it and writing it back, and they set the matching flag as they go. Other helpers map between
 * PluginEnum model names, prepare the user ad-block rule file, and load native libraries.
 */
package com.zendarel.sharkbrowser.pluginmanagement

import android.content.Context
import android.content.SharedPreferences
import com.google.android.play.core.splitinstall.SplitInstallHelper
import com.google.gson.reflect.TypeToken
import com.calsavik.base.BaseAppliaction
import com.calsavik.base.util.GsonHolder
import java.io.File

object PluginHelp{

    /**
     * 广告拦截插件是否由用户安装
     */

    var adblockPluginInstallFormUser = true

    /**
     * 本地存储已经安装好的插件相关信息
     */
    const val KEY_INSTALLED_PLUGIN = "key_installed_plugin"

    const val NAME_SHAREDPREFERENCE = "SharkBrowserPlugin"

    private val mSharedReadable: SharedPreferences? = BaseAppliaction.getInstance().getSharedPreferences(NAME_SHAREDPREFERENCE,Context.MODE_PRIVATE)

    /**
     * 获取当前已经安装的插件列表
     */
    fun getInstalledPlugins():List<PluginData>?{
        // Returns null only when the preferences object is null; a missing key falls back to ""
        // and gives an empty list.
        val json = mSharedReadable?.getString(KEY_INSTALLED_PLUGIN,"") ?: return null
        if (json.isEmpty()){
            return listOf()
        }
        val listType = object : TypeToken<List<PluginData>>(){}.type
        return GsonHolder.gson!!.fromJson<List<PluginData>>(json,listType)
    }

    /**
     * 获取插件真实名字
     */
    fun getPluginRealName(modelName:String):String?{
        // findLast means that if several enum entries share a modelName, the last one declared
        // wins.
        return PluginEnum.values().findLast {
            it.modelName == modelName
        }?.model
    }

    /**
     * 获取插件名字
     * 给UI层提供插件名字
     */
    fun getPluginModeName(name:String):String?{
        return PluginEnum.values().findLast { it.model == name }?.modelName
    }

    /**
     * 判断插件是否安装
     */
    fun pluginIsInstalled(plugin: PluginEnum):Boolean{
       return getInstalledPlugins()?.any {
            it.effect == plugin.model
        }?:false
    }

    /**
     * 判断插件是否被启用
     */
    fun pluginIsEnable(pluginName:String?):Boolean{
        // A null name, a missing key or missing preferences all give false.
        return mSharedReadable?.getBoolean(pluginName?:return false,false)?:return false
    }


    /**
     * 更新安装的插件enable状态
     */
    fun updateInstallPluginEnable(enable:Boolean,pluginName: String?){
      val readable = mSharedReadable?.edit()
        readable?.putBoolean(pluginName?:return,enable)
        readable?.apply()
    }


    /**
     * 更新安装好的插件
     * install true 安装，false 卸载
     */
    fun updateInstallPlugin(install:Boolean,pluginData: PluginData){
        var oldList = getInstalledPlugins()?.toMutableList()

        if (install){
            // The flag is set before the duplicate check, so installing an already listed plugin
            // still re-enables it.
            updateInstallPluginEnable(true,pluginData.effect)
            if (oldList?.any {it.effect == pluginData.effect} == true){
                return
            }else{
                if (oldList == null){
                    oldList = ArrayList()
                }
                oldList.add(pluginData)
            }
        }else{
            // Uninstalling a plugin that is not listed leaves its flag alone and writes the
            // unchanged list back.
            oldList?.apply {
                if(any{it.effect == pluginData.effect}){
                    val data = firstOrNull{it.effect == pluginData.effect} ?:return
                    remove(data)
                    updateInstallPluginEnable(false,pluginData.effect)
                }
            }
        }

        // oldList can only be null here on the uninstall path when no list could be read, and then
        // nothing is written.
        oldList?:return
        val sharePreference = mSharedReadable?.edit()
        // apply() saves asynchronously, but reads from the same preferences object see the new
        // value at once.
        sharePreference?.putString(KEY_INSTALLED_PLUGIN,GsonHolder.gson!!.toJson(oldList))
        sharePreference?.apply()
    }

    /**
     * 获取广告拦截用户自定义规则文件
     */
    const val LOCAL_USER_RULE_FILE_NAME = "userdefined_rules.txt"
    /**
     * The first call creates the directory and an empty file, and later calls just return the same
     * path.
     */
    fun userDefinedRuleFile():String{
        val rootDir = BaseAppliaction.getInstance().filesDir
        val userDefineDir = File(rootDir.path+ "/user_ad_data/")
        if (!userDefineDir.exists()){
            userDefineDir.mkdirs()
        }
        val file = File(userDefineDir,LOCAL_USER_RULE_FILE_NAME)
        if (!file.exists()){
            file.createNewFile()
        }
        return file.path
    }

    /**
     * 加载插件中的本地库
     */
    fun loadLibrary(context: Context,libName:String){
        // Loads a native library that belongs to a split-installed module, which a plain
        // System.loadLibrary may not find.
        SplitInstallHelper.loadLibrary(context,libName)
    }

}
