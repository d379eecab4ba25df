// Stand-in for the novelwebparser library (private, not served by any registry): the app only checks that
// the parser's JSON result parses into it (Gson), and reads no field.
package online.bugfly.novelwebparser.data

class WebNovelData
