// Stand-in for the novelwebparser library (private, not served by any registry): a catalog entry as the
// parser's script returns it in JSON (read by Gson).
package online.bugfly.novelwebparser.data

data class CatelogData(val chapterName: String = "", val chapterUrl: String = "")
