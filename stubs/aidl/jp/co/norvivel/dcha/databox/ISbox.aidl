// Stand-in: the interface of the tablet's data box service, which another app on the tablet
// provides. Only the members that this app calls are declared.
package jp.co.norvivel.dcha.databox;

interface ISbox {
    String getStringValue(String key);
    void setStringValue(String key, String value);
    String getArrayValues(String key);
    void setArrayValues(String key, String value);
    String getAppIdentifier(int index);
}
