/*
 * Holds one check-in/out history row as display-ready strings for in time, out time, work time and
 * place, built by CheckListRecyclerViewAdapter.setJsonData and read by CheckListViewHolder.update.
 */
package kr.co.alririo.qrpass.ui;

public class CheckListObject {

    private String in = null;
    private String out = null;
    private String work = null;
    private String place = null;

    public CheckListObject(String in, String out, String work, String place) {
        this.in = in;
        this.out = out;
        this.work = work;
        this.place = place;
    }

    public void setIn(String i) { in = i; }
    public void setOut(String o) { out = o; }
    public void setWork(String w) { work = w; }
    public void setPlace(String p) { place = p; }

    public String getIn() { return in; }
    public String getOut() { return out; }
    public String getWork() { return work; }
    public String getPlace() { return place; }
}
