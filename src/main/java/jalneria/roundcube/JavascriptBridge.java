/*
 * Connects a WebView page to the app in both directions. The get* and check* methods build
 * JavaScript strings that, run in the page, read the Roundcube DOM and call back into this
 * object's setters and clear/add methods. Those callbacks store what was read either in this
 * instance or in static lists on RoundcubeSupport. Each script ends with sendBroadcast to announce
 * that the stored state is ready. Every add call follows its matching clear call in the same
 * script, because the lists are emptied only by those calls. getHTML then rebuilds a standalone
 * page from the stored fragment and stylesheet links.
 */
package jalneria.roundcube;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class JavascriptBridge {
   final Activity activity;
   private final roundcubeActivity roundcubeHost;
   private final messageActivity messageHost;
   /**
    * html holds the last fragment passed to setHtml and is what getHTML wraps; html2,
    * rcmCountDisplay and messageBody are plain slots filled by their setters.
    */
   String html,html2,rcmCountDisplay;
   private String title;
   private final List<String> cssLinks;
   private final List<Attachment> attachments;
   final List<MessageRow> messageRows;
   /**
    * messageCount is set by setHtml and also picks the broadcast action in sendBroadcast.
    * loginForm becomes 1 when the page has an element with id login-form and 0 otherwise.
    */
   int messageCount, loginForm, loginType, selectedCount;
   String command, commandArg, messageBody;
   /**
    * While true, clearMessageList and addMessageList do nothing and getMessages leaves out the
    * list-reading script, so messageRows keeps its current rows and their selected flags.
    */
   Boolean messageListFrozen;
   //--------------------------------------------------------------------------
   // constructors
   //--------------------------------------------------------------------------
   JavascriptBridge(Activity activity) {
     // All three constructors set the same empty defaults. They differ only in which host fields
     // are non-null, and that decides whether setShowContent and showHTML can be used.
     super();
     this.cssLinks=new ArrayList<String>();
     this.attachments=new ArrayList<Attachment>();
     this.messageRows=new ArrayList<MessageRow>();
     this.messageCount = 0;
     this.loginForm    = 0;
     this.loginType    = 0;
     this.messageBody  = "";
     this.messageListFrozen = false;
     this.selectedCount=0;
     this.html="";
     this.html2="";
     this.activity = activity;
     this.roundcubeHost = null;
     this.messageHost = null;
   }

   JavascriptBridge(messageActivity a) {
     super();
     this.cssLinks=new ArrayList<String>();
     this.attachments=new ArrayList<Attachment>();
     this.messageRows=new ArrayList<MessageRow>();
     this.messageCount = 0;
     this.loginForm    = 0;
     this.loginType    = 0;
     this.messageBody  = "";
     this.messageListFrozen = false;
     this.selectedCount=0;
     this.html="";
     this.html2="";
     this.activity = a;
     this.roundcubeHost = null;
     // Only this constructor sets messageHost, so setShowContent needs a bridge built from a
     // messageActivity.
     this.messageHost = a;
   }
   JavascriptBridge(roundcubeActivity a) {
     super();
     this.cssLinks=new ArrayList<String>();
     this.attachments=new ArrayList<Attachment>();
     this.messageRows=new ArrayList<MessageRow>();
     this.messageCount = 0;
     this.loginForm    = 0;
     this.loginType    = 0;
     this.messageBody  = "";
     this.messageListFrozen = false;
     this.selectedCount=0;
     this.html="";
     this.html2="";
     this.activity = a;
     // Only this constructor sets roundcubeHost, which showHTML calls.
     this.roundcubeHost=a;
     this.messageHost = null;
   }
   //--------------------------------------------------------------------------
   // public functions
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void showToast(String toast) {
     RoundcubeSupport.logDebug("MyJavaScriptInterface.showToast."+toast);
     RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.MYTOAST, toast);
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void log(String message) {
     RoundcubeSupport.logDebug("MyJavaScriptInterface.log."+message);
   }
   //--------------------------------------------------------------------------
   // this is the broadcast method, based on message type
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void sendBroadcast(String message) {
     String mesType="";
     // The action follows the last count stored by setHtml: -2 and -1 pick the two app actions and
     // any other value the main action. getMessage stores -1, so its refresh goes out as the
     // message action, while getMessages stores its row count. The text travels in the extra named
     // message.
     switch (this.messageCount) {
       case -2 : mesType="jalneria.rc.URL"; break;
       case -1 : mesType="jalneria.rc.MESSAGE"; break;
       default : mesType="android.intent.action.MAIN"; break;
     }
     RoundcubeSupport.logDebug("MyJavaScriptInterface.sendBroadcast."+mesType+"."+message);
     Intent intent = new Intent(mesType).putExtra("message",message);
     activity.sendBroadcast(intent);
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void setShowContent(String style) {
     // The style text comes from checkShowContent. Content is shown only when the text contains
     // block, so the empty string that script sends first hides it.
     boolean showContent=style.contains("block");
     messageHost.setShowContentVisible(showContent);
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void showHTML() {
     roundcubeHost.showWebView();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   String safeString(String input) {
     // Null and empty both give an empty string. Otherwise each single quote and newline becomes a
     // closing quote, a String.fromCharCode call and a reopening quote, for use inside a
     // single-quoted JavaScript literal; for example it's becomes it'+String.fromCharCode(39)+'s.
     // Backslashes are doubled last, and the first two replacements add none.
     if (input==null) {
       return "";
     } else if (input.length()==0) {
       return "";
     } else {
       return input.replace("'", "'+String.fromCharCode(39)+'").replace("\n", "'+String.fromCharCode(10)+'").replace("\\", "\\\\");
     }    
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void clearMailboxes() {
     // folders, filters and messageButtons are static on RoundcubeSupport, so every bridge
     // instance fills the same lists, while cssLinks, attachments and messageRows belong to this
     // instance.
     RoundcubeSupport.folders.clear();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void addMailbox(String name, String parentId, String rel,String _class) {
     FolderInfo folderItem=new FolderInfo(name,parentId,rel,_class);
     RoundcubeSupport.folders.add(folderItem);
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void clearFilter() {
     RoundcubeSupport.filters.clear();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void addFilter(String key, String value) {
     Pair<String, String> filterItem=new Pair<String, String>(key,value);
     RoundcubeSupport.filters.add(filterItem);
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void clearCss() {
     this.cssLinks.clear();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void addCss(String url) {
     this.cssLinks.add(url);
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void clearAttachment() {
     this.attachments.clear();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void addAttachment(String attrclass, String onclick, String link) {
     // From getAttachments the second and third arguments arrive as the link's href and its inner
     // HTML, and they become the Attachment's href and title.
     Attachment a=new Attachment(attrclass,onclick,link);
     this.attachments.add(a);
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void clearMessageToolbarBtn() {
     RoundcubeSupport.messageButtons.clear();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void addMessageToolbarBtn(String attrclass, String onclick) {
     Pair<String, String> mb=new Pair<String, String>(attrclass,onclick);
     RoundcubeSupport.messageButtons.add(mb);
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void clearMessageList() {
     // Frozen lists ignore clears as well as adds, so a script run while frozen leaves every row
     // in place.
     if (this.messageListFrozen) return;
     this.messageRows.clear();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void addMessageList(String uid, String from, String subject, String date, String status, String size, String attachment) {
     if (this.messageListFrozen) return;
     MessageRow mb=new MessageRow(uid,from,subject,date,status, size, attachment);
     this.messageRows.add(mb);
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public int messageListSelectedCount() {
     // Recounts on every call instead of tracking changes, so flags set directly on MessageRow
     // objects are always reflected; the count is also left in selectedCount.
     this.selectedCount=0;
     for (MessageRow m:this.messageRows) {
       if (m.selected==true) this.selectedCount++;
     }
     return this.selectedCount;
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public MessageRow messageByUid(String uidSearch) {
     // Linear search by exact uid that returns the first matching row, or null when none matches.
     MessageRow retVal=null;
     for (MessageRow m:messageRows) {
       if (m.uid.equals(uidSearch)) {retVal=m;break;}
     }
     return retVal;
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void setTitle(String pageTitle) {
     title = pageTitle;
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void setHtml(String html, int messageCount) {
     this.html = html;
     this.messageCount=messageCount;
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void setHtml2(String html) {
     this.html2=html;
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void setMessageBody(String html) {
     this.messageBody=html;
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void setRcmcountdisplay(String rcmcountdisplay) {
     this.rcmCountDisplay=rcmcountdisplay;
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void setLoginForm(int value) {
     RoundcubeSupport.logDebug("MyJavaScriptInterface.setLoginForm."+ Integer.toString(value));
     this.loginForm = value;
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void setLoginType(int value) {
     RoundcubeSupport.logDebug("MyJavaScriptInterface.setLoginType."+Integer.toString(value));
     this.loginType = value;
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public void loadRcUrl(String url) {
     Settings2.defaultUrl=url;
     // Keeps only the part before index.php, so a url of the form base/index.php?query becomes
     // base/; a url without index.php is stored whole. The load_rc_url broadcast then goes out
     // under whatever action messageCount currently selects.
     int intIndex=url.indexOf("index.php");
     if (intIndex>-1) Settings2.defaultUrl=url.substring(0, intIndex);
     RoundcubeSupport.logDebug("MyJavaScriptInterface.rc_url."+Settings2.defaultUrl);
     sendBroadcast("load_rc_url");
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public Boolean command(String command) {
     RoundcubeSupport.logDebug("MyJavaScriptInterface.rcmail.command."+command);
     // The command is parked in fields, and the broadcast only says which overload ran, command1
     // or command3. The receiver then reads command and, for command3, commandArg from this
     // bridge. Both overloads always return true.
     this.command=command;
     sendBroadcast("command1");
     return true;      
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public Boolean command(String command, String args, Object lock) {
     RoundcubeSupport.logDebug("MyJavaScriptInterface.rcmail.command"+command+","+args);
     this.command=command;
     this.commandArg=args;
     sendBroadcast("command3");
     return true;      
   }
   //--------------------------------------------------------------------------
   //    Commands: all that a page built from mail content may call, as rcmail
   //--------------------------------------------------------------------------
   class Commands {
     /**
      * Forwards to the outer bridge. A page given only this object can set command and commandArg
      * and trigger the same broadcasts, but it can reach none of the bridge's other methods.
      */
     @android.webkit.JavascriptInterface
     public Boolean command(String command) {
       return JavascriptBridge.this.command(command);
     }
     @android.webkit.JavascriptInterface
     public Boolean command(String command, String args, Object lock) {
       return JavascriptBridge.this.command(command, args, lock);
     }
   }
   //--------------------------------------------------------------------------
   //    MessageRow
   //--------------------------------------------------------------------------
   class MessageRow {
     final String uid;
     final String from;
     final String subject;
     final String date;
     /**
      * unread and hasAttachment come from text the page script passes: status is the row's class
      * name and attachment is the attachment cell's inner HTML. Each is true only when that text
      * contains unread or attachment, and null gives false.
      */
     final Boolean unread;
     /**
      * selected is the only mutable field; it starts false and is what messageListSelectedCount
      * counts.
      */
     Boolean selected;
     final String size;
     final Boolean hasAttachment;
     MessageRow(String uid, String from, String subject, String date, String status, String size, String attachment) {
       this.uid=uid;
       this.from=from;
       if (subject==null) {
         this.subject="";
       } else {
         // Non-breaking spaces are removed outright, not turned into spaces; a null subject
         // becomes empty.
         this.subject=subject.replaceAll("\\u00A0","");
       }
       this.date=date;
       this.unread = (status != null && status.contains("unread"));
       this.selected=false;
       this.size=size;
       this.hasAttachment=(attachment!=null && attachment.contains("attachment"));
     }
   }
   //--------------------------------------------------------------------------
   //    private functions
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   private String checkLoginForm() {
     // The snippet leaves a page global named login, which getMessage tests right after including
     // it.
     String javascript="";
     javascript+="login=document.getElementById('login-form');";
     javascript+="if (login==undefined) {android.setLoginForm(0);} else {android.setLoginForm(1);}";
     return javascript;
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   private String getRcmcountdisplay() {
     String javascript = "";
     // Sends the inner HTML of the rcmcountdisplay element, or an empty string when the page has
     // none.
     javascript += "rcmcountdisplay=document.getElementById('rcmcountdisplay');";
     javascript += "if (rcmcountdisplay==undefined) {android.setRcmcountdisplay('');} else {android.setRcmcountdisplay(rcmcountdisplay.innerHTML);}";
     return javascript;
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   String getMessageList() {
     StringBuilder javascript=new StringBuilder();
     javascript.append("android.clearMessageList();");
     // With advanced listing off, the script only clears the list, so messageRows ends up empty.
     if (Settings2.advancedMesList==false) return javascript.toString();
     // The script reads mes_cnt, a page global set only inside submit_getMessages in getMessages.
     // This snippet therefore works only when embedded there after that assignment.
     javascript.append("messagelist=document.getElementById('messagelist');");
     javascript.append("if (messagelist!=undefined) {");
     // detect table-less-ness
     javascript.append("td=messagelist.getElementsByTagName('td');");
     // detect header-less-ness
     javascript.append("start_row=1;");
     // Without th cells, cells per row is the td count divided by the row count, with row 0 taken
     // as a header: mes_cnt 3 and 28 td cells give 7 cells per row, and rows 1 to 3 are read. With
     // th cells the header width is used and reading starts at row 0.
     javascript.append("row_count=td.length/(mes_cnt+1);");
     javascript.append("th=messagelist.getElementsByTagName('th');");
     javascript.append("if (th.length>0) {start_row=0;row_count=th.length;}");
     javascript.append("android.log('getMessageList mes_cnt='+mes_cnt+',td.length='+td.length+',row_count='+row_count);");
     javascript.append("for (i=start_row;i<=mes_cnt;i++) {");
     javascript.append("href='';from='';subject='';date='';rowclass='';size='';attachment='';");
     // Cell 0 of each row is skipped. Later cells are matched by class name, and among from, to
     // and fromto the last one found in the row wins.
     javascript.append("for (j=1;j<row_count;j++) {");
     javascript.append("tdi=row_count*i+j;");
     javascript.append("if (tdi<td.length) {");
     javascript.append("if (td[tdi].className=='from') {from=td[tdi].textContent;};");
     javascript.append("if (td[tdi].className=='to') {from=td[tdi].textContent;};");
     javascript.append("if (td[tdi].className=='fromto') {from=td[tdi].textContent;};");
     // Only the subject cell supplies href and the row class, and it expects an anchor inside the
     // cell; a row whose href stays empty is not added.
     javascript.append("if (td[tdi].className=='subject') {href=td[tdi].getElementsByTagName('a')[0].getAttribute('href');rowclass=td[tdi].parentNode.className;subject=td[tdi].textContent;};");
     javascript.append("if (td[tdi].className=='date') {date=td[tdi].textContent;};");
     javascript.append("if (td[tdi].className=='size') {size=td[tdi].textContent;};");
     javascript.append("if (td[tdi].className=='attachment') {attachment=td[tdi].innerHTML;};");
     javascript.append("}}");
     javascript.append("if (href.length>0) {");
     // The uid is the text after the first uid= up to the next ampersand, so an href of
     // ?_task=mail&_uid=42&_mbox=INBOX gives 42.
     javascript.append("i1=href.indexOf('uid=');");
     javascript.append("uid=href.slice(i1+4,href.length);");
     javascript.append("i2=uid.indexOf('&');");
     javascript.append("if (i2>0) uid=uid.slice(0,i2);");
     javascript.append("android.addMessageList(uid,from,subject,date,rowclass,size,attachment);");
     javascript.append("}}");
     // else unrecognised structure      
     javascript.append("} else {");
     javascript.append("android.log('getMessageList unrecognised structure');");
     javascript.append("}");

     return javascript.toString();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   String getMessages() {
     StringBuilder javascript=new StringBuilder();
     javascript.append(checkLoginForm());
     javascript.append("android.setTitle(document.title);");
     javascript.append("wrapper=document.getElementById('messagelistcontainer');");
     javascript.append("if (wrapper==undefined) {");
     javascript.append("android.log('getMessages fall back to mailcontframe');");
     javascript.append("wrapper=document.getElementById('mailcontframe');");
     javascript.append("}");
     javascript.append("if (wrapper==undefined) {");
     javascript.append("android.showToast('"+activity.getString(R.string.unhandled_error)+"');");
     javascript.append("android.log('getMessages unrecognised structure');");
     javascript.append("android.log(document.getElementsByTagName('body')[0].innerHTML);");
     javascript.append("} else {");
     // Reading waits 3.5 seconds, and everything after this point, including the final refresh
     // broadcast, runs inside submit_getMessages.
     javascript.append("setTimeout(submit_getMessages, 3500);");
     javascript.append("function submit_getMessages() {");
     javascript.append("mes_cnt=1000;");
     // mes_cnt is the first table's tr count minus one, so one header row is not counted; with no
     // table it stays 1000 as the loop's upper bound.
     javascript.append("if (wrapper.getElementsByTagName('table').length>0) mes_cnt=wrapper.getElementsByTagName('table')[0].getElementsByTagName('tr').length-1;");
     javascript.append("android.log('getMessages setHtml('+wrapper.id+','+mes_cnt+')');");
     javascript.append("android.setHtml(wrapper.innerHTML,mes_cnt);");
     javascript.append(getRcmcountdisplay());
     // The frozen flag is checked while the string is built, so a script built while frozen never
     // reads the list, even if the flag is cleared before it runs.
     if (messageListFrozen==false) {
       javascript.append(getMessageList());
     }
     // notify the activity that the page has been read
     javascript.append("android.sendBroadcast('refresh');}");
     javascript.append("}");
     return javascript.toString();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   private String getCss() {
     StringBuilder javascript=new StringBuilder();
     // collect stylesheet links
     javascript.append("android.clearCss();");
     // Only link elements whose rel is exactly stylesheet are kept, with href as written in the
     // page; getHTML later prefixes defaultUrl.
     javascript.append("css=document.getElementsByTagName('link');");
     javascript.append("for (i=0;i<css.length;i++) {");
     javascript.append("rel=css[i].getAttribute('rel');");
     javascript.append("href=css[i].getAttribute('href');");
     javascript.append("if (rel=='stylesheet') android.addCss(href);");
     javascript.append("}");
     return javascript.toString();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   String getFilterOptions() {
     StringBuilder javascript=new StringBuilder();
     // collect filter options
     javascript.append("android.clearFilter();");
     javascript.append("rcmlistfilter=document.getElementById('rcmlistfilter');");
     javascript.append("if (rcmlistfilter!=undefined) {");
     javascript.append("for (i=0;i<rcmlistfilter.options.length;i++) {");
     // Each option gives a pair of its value and its inner HTML.
     javascript.append("android.addFilter(rcmlistfilter.options[i].value,rcmlistfilter.options[i].innerHTML);");
     javascript.append("}}");
     return javascript.toString();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   String getMailboxes() {
     StringBuilder javascript=new StringBuilder();

     // Order of output: stylesheets and filters, then the mailbox list and its update_mailboxes
     // broadcast, then the getMessages script, whose refresh broadcast comes later after its
     // delay.
     javascript.append(getCss());
     javascript.append(getFilterOptions());
     // collect mailboxes
     javascript.append("android.clearMailboxes();");
     javascript.append("mailboxlist=document.getElementById('mailboxlist');");
     javascript.append("if (mailboxlist!=undefined) {");
     javascript.append("li=mailboxlist.getElementsByTagName('li');");
     javascript.append("for (i=0;i<li.length;i++) {");
     javascript.append("a=li[i].getElementsByTagName('a');");
     javascript.append("parentId=li[i].getAttribute('id');");
     javascript.append("_class=li[i].getAttribute('class');");
     javascript.append("rel=a[0].getAttribute('rel');");
     // rel falls back to the link's inner HTML when the anchor has no rel attribute; the name sent
     // is the anchor's text.
     javascript.append("if (rel==undefined) {rel=a[0].innerHTML;}");
     javascript.append("android.addMailbox(a[0].textContent,parentId,rel,_class);");
     javascript.append("}}");
     javascript.append("android.sendBroadcast('update_mailboxes');");
     javascript.append(getMessages());
     return javascript.toString();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   String getAttachments() {
     StringBuilder javascript=new StringBuilder();
     // Message Attachments
     javascript.append("android.clearAttachment();");
     javascript.append("attachmentlist=document.getElementById('attachment-list');");
     javascript.append("if (attachmentlist!=undefined) {");
     javascript.append("li=attachmentlist.getElementsByTagName('li');");
     javascript.append("for (i=0;i<li.length;i++) {");
     javascript.append("a=li[i].getElementsByTagName('a');");
     javascript.append("attrClass=li[i].getAttribute('class');");
     javascript.append("href=a[0].getAttribute('href');");
     javascript.append("title=a[0].innerHTML;");
     javascript.append("android.addAttachment(attrClass,href,title);");
     javascript.append("}");
     // Runs after the clear and add calls in the same script, so the page's attachment list is
     // replaced by markup built from the attachments just collected.
     javascript.append("attachmentlist.innerHTML=android.getAttachmentHTML();");
     javascript.append("}");
     return javascript.toString();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   public String getAttachmentHTML() {
     StringBuilder result=new StringBuilder();
     for (Attachment a : this.attachments) {
       result.append("<li class='"+attributeValue(a.cssClass)+"'>\n");
       // Class and href are HTML-encoded, and a null class gives an empty attribute. Each href is
       // made absolute with the current account's url, and the title is inserted as markup.
       result.append("<a href='"+attributeValue(Settings2.getCurrentAccount().url+a.href)+"'>"+a.title+"</a>\n");
       result.append("</li>\n");
     }
     return result.toString();
   }
   //--------------------------------------------------------------------------
   private static String attributeValue(String value) {
     if (value==null) return "";
     return TextUtils.htmlEncode(value);
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   String getMessageToolbarBtn() {
     StringBuilder javascript=new StringBuilder();
     // Message Toolbar
     javascript.append("android.clearMessageToolbarBtn();");
     javascript.append("messagetoolbar=document.getElementById('messagetoolbar');");
     javascript.append("if (messagetoolbar!=undefined) {");
     javascript.append("a=messagetoolbar.getElementsByTagName('a');");
     javascript.append("for (i=0;i<a.length;i++) {");
     javascript.append("attrClass=a[i].getAttribute('class');on_click=a[i].getAttribute('onclick');");
     // Only anchors that carry both a class and an onclick attribute are recorded, as
     // class/onclick pairs.
     javascript.append("if ((attrClass!=undefined) && (on_click!=undefined)) android.addMessageToolbarBtn(attrClass,on_click);");
     javascript.append("}}");
     return javascript.toString();   
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   String checkShowContent() {
     StringBuilder javascript=new StringBuilder();
     // Hides the content first. The last anchor whose href is #loadimages wins, and its parent's
     // inline style, when present, decides visibility through setShowContent.
     javascript.append("android.setShowContent('');");
     javascript.append("di=null;");
     javascript.append("a=document.getElementsByTagName('a');");
     javascript.append("for (i=0;i<a.length;i++) {");
     javascript.append("href=a[i].getAttribute('href');");
     javascript.append("if (href=='#loadimages') di=a[i];");
     javascript.append("}");
     javascript.append("if (di!=null) {");
     javascript.append("style=di.parentNode.getAttribute('style');");
     javascript.append("if (style!=null) android.setShowContent(style);");
     javascript.append("}");
     return javascript.toString();   
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   String getMessage() {
     StringBuilder javascript=new StringBuilder();
     javascript.append(checkLoginForm());
     // A page with a login form only broadcasts has_login, before any setHtml runs, so that
     // broadcast uses whatever messageCount was already stored.
     javascript.append("if (login!=undefined) {");
     javascript.append("android.sendBroadcast('has_login');");
     javascript.append("} else {");
     javascript.append(getCss());
     javascript.append(getAttachments());
     javascript.append(getMessageToolbarBtn());
     javascript.append(checkShowContent());
     javascript.append("android.setTitle(document.title);");
     javascript.append("messagebody=document.getElementById('messagebody');");
     javascript.append("if (messagebody!=undefined) {android.setMessageBody(messagebody.innerHTML);}");
     javascript.append("messageframe=document.getElementById('messageframe');");
     javascript.append("messagecontent=document.getElementById('messagecontent');");
     // messageframe takes precedence with its first div's inner HTML, otherwise messagecontent is
     // used. Either path stores count -1, so the refresh that follows uses the message action; if
     // neither exists, html is left unchanged.
     javascript.append("if (messageframe!=undefined) {");
     javascript.append("android.log('getMessage classic skin using messageframe');");
     javascript.append("boxlistcontent=messageframe.getElementsByTagName('div')[0];");
     javascript.append("android.setHtml(boxlistcontent.innerHTML,-1);");
     javascript.append("} else {");
     javascript.append("if (messagecontent!=undefined) {");
     javascript.append("android.log('getMessage larry skin using messagecontent');");
     javascript.append("android.setHtml(messagecontent.innerHTML,-1);");
     javascript.append("} else {");
     javascript.append("android.log('getMessage unrecognised structure');");
     javascript.append("android.log(document.getElementsByTagName('body')[0].innerHTML);");
     javascript.append("}");
     javascript.append("}");
     javascript.append(getRcmcountdisplay());
     // notify the activity that the page has been read
     javascript.append("android.sendBroadcast('refresh');");
     javascript.append("}");
     return javascript.toString();
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   boolean checkHTML() {
     // getHTML needs both html and defaultUrl; false means one of them is still null.
     if (html == null) {
       RoundcubeSupport.logDebug("myJavaScriptInterface.checkHTML.html is null");
       return false;
     }
     if (Settings2.defaultUrl == null) {
       RoundcubeSupport.logDebug("myJavaScriptInterface.checkHTML.Settings.rc_url is null");
       return false;
     }
     return true;
   }
   //--------------------------------------------------------------------------
   @android.webkit.JavascriptInterface
   String getHTML() {
     String newhtml = "";
     int i;
     // Returns an empty string until stylesheets have been collected and a nonzero count is
     // stored; the -1 from getMessage passes this test.
     if (cssLinks.size() == 0) return newhtml;
     if (this.messageCount == 0) return newhtml;
     newhtml += "<html>\n";
     newhtml += "<head>\n";
     newhtml += "<title>" + attributeValue(title) + "</title>\n";
     for (i = 0; i < cssLinks.size(); i++) {
       newhtml += "<link rel='stylesheet' type='text/css' href='"+Settings2.defaultUrl+this.cssLinks.get(i)+"'/>\n";
     }
     newhtml += "<meta http-equiv='content-type' content='text/html; charset=utf-8'/>\n";
     newhtml += "<style type='text/css'>\n";
     // The subject cell height rule is written only for heights above 20 pixels.
     if (Settings2.subjectHeight > 20) newhtml += "#messagelist tbody tr td.subject {height:" + Integer.toString(Settings2.subjectHeight) + "px;}\n";
     newhtml += "</style>\n";
     newhtml += "</head>\n";
     newhtml += "<body style='margin:0px; background:white;'>\n";

     String html0 = html;
     // Relative skin and mail-task sources are made absolute so the fragment renders outside its
     // page: a src starting with skins gets defaultUrl and a slash in front.
     html0=html0.replace("src=\"skins","src=\""+Settings2.defaultUrl+"/skins");
     html0=html0.replace("src=\"./?_task=mail","src=\""+Settings2.defaultUrl+"/?_task=mail");
     newhtml += "<div style='min-width:" + Integer.toString(Settings2.listWidth) + "px'>" + html0 + "</div>\n";
     // A 50 pixel spacer is added at the end only when notifications are off.
     if (RoundcubeSupport.notifyEnabled==false) newhtml += "<div style='height:50px'></div>\n";

     newhtml += "</body>\n";
     newhtml += "</html>\n";
     
     
     try {
       // The page is URL-encoded with Settings2.encoding, and each plus, which URLEncoder writes
       // for a space, is turned back into a space. If encoding fails, the text is returned
       // unencoded.
       newhtml=URLEncoder.encode(newhtml, Settings2.encoding);
     } catch (Exception e) {}
     return newhtml.replaceAll("\\+"," ");
   }
   //--------------------------------------------------------------------------
   //    Attachment class
   //--------------------------------------------------------------------------
   private class Attachment {
     final String cssClass;
     final String href;
     final String title;
     Attachment(String cssClass, String href, String title) {
       this.cssClass=cssClass;
       this.href=href;
       this.title=title;
     }
   }
   //--------------------------------------------------------------------------
}
