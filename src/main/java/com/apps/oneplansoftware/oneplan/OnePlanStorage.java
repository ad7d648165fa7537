/*
 * Keeps the app's state in "|"-delimited text files in the app's private storage, reached through
 * the Context: a 13-field main-details file, a 9-field clocked-in file, a 3-field login file, a
 * free-text acknowledgement file and lists of rota records. Every write goes through writeFile,
 * which appends, so each save deletes the file first to turn the append into a replace.
 * Single-field setters read the whole line, split it, rebuild it with one slot changed and write
 * it back. Getters return a fixed fallback such as "false" or "Not Clocked In" when the file is
 * missing or the field count is wrong. Rota records end in "::" and hold 62 columns with nested
 * lists; loadItems parses them into RotaEntry objects, saveItems writes the whole list back, and
 * each per-record update loads all of them, changes the first entry with a matching rota id and
 * saves all.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds no cached copy of any stored value: every getter and setter rereads the file, so two
 * instances built on the same Context see the same data.
 */
public class OnePlanStorage {
    /**
     * Supplies every file operation used here (open, delete, path lookup), so it must be set
     * before any other method is called.
     */
    Context context;
    /**
     * Used only by clearOldRotas to build the dated rota file name.
     */
    private DateFormatter2 dateHelper;

    public OnePlanStorage(Context mContext){
        context = mContext;
        dateHelper = new DateFormatter2();
    }


    /**
     * Returns slot 10 as the raw stored string with no numeric check, so a caller that needs a
     * number must parse it and also handle the "false" fallback.
     */
    public String getShortVisitPercent(){
        String rtnVal = "false";
        // Main-details getters need exactly 13 fields and otherwise return the string "false". The
        // split keeps trailing empty fields, so an empty days-backward field still counts.
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 13){
                rtnVal = details[10];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 0. Like every main-details getter, it rereads and splits the whole file on each call.
     */
    public String getStaffName(){
        String rtnVal = "false";
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 13){
                rtnVal = details[0];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 1. No setter in this class rewrites slots 0, 1, 2, 11 or 12, so these change only when
     * saveMainDetails writes the whole record again.
     */
    public String getUserId(){
        String rtnVal = "false";
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 13){
                rtnVal = details[1];
            }
        }
        return rtnVal;
    }

    /**
     * Replaces the whole acknowledgement file with the given text; getAcknowledgement hands it
     * back exactly as stored, with no field splitting.
     */
    public void setAcknowledgement(String details){
        context.deleteFile("OPAckDetails220285.txt");
        writeFile(details,"OPAckDetails220285.txt");
    }

    /**
     * Clocked-details layout: 0 client name, 1 tag id, 2 clock-in time, 3 service name, 4
     * service id, 5 rota file id, 6 medication status, 7 task status, 8 charts flag. The getters
     * need all nine fields; the split keeps an empty charts flag as the ninth.
     */
    public void saveClockState(String ClientName,String TagId,String ClockInTime,String ServiceName,String ServiceId,String RotaFileId,String MedicationStatus, String TaskStatus, String ChartsFlag){
        // Without this delete the append in writeFile would join two records, for example 9 + 9
        // fields with the boundary fields merged, giving 17 fields, and every clocked getter would
        // fall back to its default.
        context.deleteFile("OPClockedDetails220285.txt");
        // None of the values may contain "|": one extra pipe gives 10 fields, and the length
        // checks in the getters then reject the whole record.
        writeFile(ClientName+"|"+TagId+"|"+ClockInTime+"|"+ServiceName+"|"+ServiceId+"|"+RotaFileId+"|"+MedicationStatus+"|"+TaskStatus+"|"+ChartsFlag,"OPClockedDetails220285.txt");
    }

    public void saveDlDetails(String Path, String WebPage){
        // Stores two fields, path then web page, replacing any earlier copy.
        context.deleteFile("OPDLDetails220285.txt");
        writeFile(Path+"|"+WebPage,"OPDLDetails220285.txt");
    }

    public void saveLoggedInDetails(String company_number,String loggedInUser, String loggedInToken){
        context.deleteFile("OPLoggedInDetails220285.txt");
        // Layout is 0 company number, 1 user, 2 token. A "|" inside any value gives four fields,
        // and all three login getters then return "false".
        writeFile(company_number+"|"+loggedInUser+"|"+loggedInToken,"OPLoggedInDetails220285.txt");
    }

    /**
     * Main-details layout: 0 staff name, 1 user id, 2 staff image, 3 team, 4 email, 5 last
     * download date, 6 company, 7 a fixed "0" that getRegion reads, 8 shift, 9 short-visit mode, 10
     * short-visit percent, 11 days forward, 12 days backward. The delete turns the append in
     * writeFile into a replace.
     */
    public void saveMainDetails(String StaffName,String UserId,String staff_image,String team,String email,String last_download_date, String company,String shift, String short_visit_mode,String short_visit_percent,String days_forward, String days_backward){
        context.deleteFile("OPMainDetails220285.txt");
        writeFile(StaffName+"|"+UserId+"|"+staff_image+"|"+team+"|"+email+"|"+last_download_date+"|"+company+"|"+"0"+"|"+shift+"|"+short_visit_mode+"|"+short_visit_percent+"|"+days_forward+"|"+days_backward,"OPMainDetails220285.txt");
    }

    /**
     * Does nothing if the main-details file is missing. There is no length check, so the record
     * must already have 13 fields: with fewer, the indexing throws, and any fields past slot 12
     * are dropped.
     */
    public void setShiftCode(String shift_code){
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            // The new line is built before the delete below, so a short record throws here and the
            // old file stays as it was. After the delete, a failed write (logged in writeFile)
            // leaves no file at all.
            String rtnString = details[0]+"|"+details[1]+"|"+details[2]+"|"+details[3]+"|"+details[4]+"|"+details[5]+"|"+details[6]+"|"+details[7]+"|"+shift_code+"|"+details[9]+"|"+details[10]+"|"+details[11]+"|"+details[12];
            context.deleteFile("OPMainDetails220285.txt");
            writeFile(rtnString,"OPMainDetails220285.txt");
        }
    }

    public void setMedicationStatus(String medication_status){
        if(fileExists("OPClockedDetails220285.txt")){
            String dlDets = readFile("OPClockedDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            // Only slot 6 of the nine is replaced. A file with fewer than nine fields throws here;
            // setTaskStatus does the same for slot 7.
            String rtnString = details[0]+"|"+details[1]+"|"+details[2]+"|"+details[3]+"|"+details[4]+"|"+details[5]+"|"+medication_status+"|"+details[7]+"|"+details[8];
            context.deleteFile("OPClockedDetails220285.txt");
            writeFile(rtnString,"OPClockedDetails220285.txt");
        }
    }

    /**
     * Changes slot 7 of the clocked-in record only. Task status inside a rota record is handled by
     * updateTaskStatus.
     */
    public void setTaskStatus(String task_status){
        if(fileExists("OPClockedDetails220285.txt")){
            String dlDets = readFile("OPClockedDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            String rtnString = details[0]+"|"+details[1]+"|"+details[2]+"|"+details[3]+"|"+details[4]+"|"+details[5]+"|"+details[6]+"|"+task_status+"|"+details[8];
            context.deleteFile("OPClockedDetails220285.txt");
            writeFile(rtnString,"OPClockedDetails220285.txt");
        }
    }

    /**
     * Slot 8 is the last field, so an empty flag is still written after the final pipe and the
     * record keeps its nine fields.
     */
    public void setChartsFlag(String charts_flag){
        if(fileExists("OPClockedDetails220285.txt")){
            String dlDets = readFile("OPClockedDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            String rtnString = details[0]+"|"+details[1]+"|"+details[2]+"|"+details[3]+"|"+details[4]+"|"+details[5]+"|"+details[6]+"|"+details[7]+"|"+charts_flag;
            context.deleteFile("OPClockedDetails220285.txt");
            writeFile(rtnString,"OPClockedDetails220285.txt");
        }
    }

    /**
     * Slot 6 is the value getCompanyName returns; the other twelve slots are copied unchanged.
     */
    public void setCompany(String company_id){
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            String rtnString = details[0]+"|"+details[1]+"|"+details[2]+"|"+details[3]+"|"+details[4]+"|"+details[5]+"|"+company_id+"|"+details[7]+"|"+details[8]+"|"+details[9]+"|"+details[10]+"|"+details[11]+"|"+details[12];
            context.deleteFile("OPMainDetails220285.txt");
            writeFile(rtnString,"OPMainDetails220285.txt");
        }
    }

    /**
     * Slot 4, read back by getEmail.
     */
    public void setEmail(String email){
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            String rtnString = details[0]+"|"+details[1]+"|"+details[2]+"|"+details[3]+"|"+email+"|"+details[5]+"|"+details[6]+"|"+details[7]+"|"+details[8]+"|"+details[9]+"|"+details[10]+"|"+details[11]+"|"+details[12];
            context.deleteFile("OPMainDetails220285.txt");
            writeFile(rtnString,"OPMainDetails220285.txt");
        }
    }

    /**
     * Slot 3, read back by getTeam.
     */
    public void setTeam(String team){
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            String rtnString = details[0]+"|"+details[1]+"|"+details[2]+"|"+team+"|"+details[4]+"|"+details[5]+"|"+details[6]+"|"+details[7]+"|"+details[8]+"|"+details[9]+"|"+details[10]+"|"+details[11]+"|"+details[12];
            context.deleteFile("OPMainDetails220285.txt");
            writeFile(rtnString,"OPMainDetails220285.txt");
        }
    }

    /**
     * Stores the string as given, with no date parsing, in slot 5.
     */
    public void setLastDownloadDate(String last_download_date){
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            String rtnString = details[0]+"|"+details[1]+"|"+details[2]+"|"+details[3]+"|"+details[4]+"|"+last_download_date+"|"+details[6]+"|"+details[7]+"|"+details[8]+"|"+details[9]+"|"+details[10]+"|"+details[11]+"|"+details[12];
            context.deleteFile("OPMainDetails220285.txt");
            writeFile(rtnString,"OPMainDetails220285.txt");
        }
    }

    /**
     * Slot 9, read back by getShortVisitMode.
     */
    public void setShortVisitMode(String short_visit_mode){
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            String rtnString = details[0]+"|"+details[1]+"|"+details[2]+"|"+details[3]+"|"+details[4]+"|"+details[5]+"|"+details[6]+"|"+details[7]+"|"+details[8]+"|"+short_visit_mode+"|"+details[10]+"|"+details[11]+"|"+details[12];
            context.deleteFile("OPMainDetails220285.txt");
            writeFile(rtnString,"OPMainDetails220285.txt");
        }
    }

    /**
     * Slot 10, read back by getShortVisitPercent.
     */
    public void setShortVisitPercent(String short_visit_percent){
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            String rtnString = details[0]+"|"+details[1]+"|"+details[2]+"|"+details[3]+"|"+details[4]+"|"+details[5]+"|"+details[6]+"|"+details[7]+"|"+details[8]+"|"+details[9]+"|"+short_visit_percent+"|"+details[11]+"|"+details[12];
            context.deleteFile("OPMainDetails220285.txt");
            writeFile(rtnString,"OPMainDetails220285.txt");
        }
    }

    // check whether a given file exists
    public boolean fileExists(String fileName) {
        if (context.getFileStreamPath(fileName).exists()) {
            return true;
        } else {
            return false;
        }
    }

    // get rota from storage
    public RotaEntry findItem(String rota_id, String storage_file){
        RotaEntry tEntry = null;
        if(fileExists(storage_file)){
            ArrayList<RotaEntry> tList = loadItems(storage_file);
            for(int i=0; i<tList.size(); i++){
                if(tList.get(i).getRotaId().equals(rota_id)){
                    tEntry = tList.get(i);
                    break;
                }
            }
        }
        return tEntry;
    }

    /**
     * Returns "" when the file cannot be opened or read, after logging. Callers that split the
     * result then see one empty field and fall back to their defaults.
     */
    public String readFile(String fileName){
        String result = "";
        try {
            InputStream fis = context.openFileInput(fileName);
            if (fis != null) {
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader buff = new BufferedReader(isr);

                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line terminators and the lines are joined with nothing between
                // them, so a newline stored inside a value is lost on reading. writeFile adds
                // none, so a record normally reads back as one line.
                while ((line = buff.readLine()) != null) {
                    sb.append(line);
                }

                fis.close();
                result = sb.toString();

            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return result;
    }

    //update rota status on storage
    public void setStatus(String rota_id, String storage_file, String rota_status){
        if(fileExists(storage_file)){
            ArrayList<RotaEntry> tList = loadItems(storage_file);
            for(int i=0; i<tList.size(); i++){
                if(tList.get(i).getRotaId().equals(rota_id)){
                    tList.get(i).setRotaStatus(rota_status);
                    saveItems(tList,storage_file);
                    break;
                }
            }
        }
    }

    //update clock-in time on storage
    public void setClockInTime(String rota_id, String storage_file, String clock_in_time){
        if(fileExists(storage_file)){
            ArrayList<RotaEntry> tList = loadItems(storage_file);
            for(int i=0; i<tList.size(); i++){
                if(tList.get(i).getRotaId().equals(rota_id)){
                    tList.get(i).setClockInTime(clock_in_time);
                    saveItems(tList,storage_file);
                    break;
                }
            }
        }
    }

    /**
     * Same pattern as setClockInTime, for the clock-out value.
     */
    public void setClockOutTime(String rota_id, String storage_file, String clock_out_time){
        if(fileExists(storage_file)){
            ArrayList<RotaEntry> tList = loadItems(storage_file);
            for(int i=0; i<tList.size(); i++){
                if(tList.get(i).getRotaId().equals(rota_id)){
                    tList.get(i).setClockOutTime(clock_out_time);
                    saveItems(tList,storage_file);
                    break;
                }
            }
        }
    }

    /**
     * Same pattern, setting the entry's signed value.
     */
    public void setSigned(String rota_id, String storage_file, String signed){
        if(fileExists(storage_file)){
            ArrayList<RotaEntry> tList = loadItems(storage_file);
            for(int i=0; i<tList.size(); i++){
                if(tList.get(i).getRotaId().equals(rota_id)){
                    tList.get(i).setSigned(signed);
                    saveItems(tList,storage_file);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup and save. signed and index are passed on unchanged to the entry.
     */
    public void setMedicationSigned(String rota_id, String storage_file, String signed, int index){
        if(fileExists(storage_file)){
            ArrayList<RotaEntry> tList = loadItems(storage_file);
            for(int i=0; i<tList.size(); i++){
                if(tList.get(i).getRotaId().equals(rota_id)){
                    tList.get(i).setMedicationSigned(signed,index);
                    saveItems(tList,storage_file);
                    break;
                }
            }
        }
    }

    /**
     * The four strings are passed to the entry's addNote before the rewrite. Any "|", "::" or
     * nested separator in the note text would change the field counts when the file is reloaded.
     */
    public void addNote(String rota_id, String storage_file, String author,String note,String datetime,String flag){
        if(fileExists(storage_file)){
            ArrayList<RotaEntry> tList = loadItems(storage_file);
            for(int i=0; i<tList.size(); i++){
                if(tList.get(i).getRotaId().equals(rota_id)){
                    tList.get(i).addNote(author,note,datetime,flag);
                    saveItems(tList,storage_file);
                    break;
                }
            }
        }
    }

    // read rotas from storage
    public ArrayList<RotaEntry> loadItems (String data_file){
        ArrayList<RotaEntry> tList = null;
        if(fileExists(data_file)){
            String tsvData = readFile(data_file);
            tList = new ArrayList<RotaEntry>();
            // split without a limit drops the empty piece after the final "::". For example,
            // "A|…|::B|…|::" gives two records, not three.
            String tmp[] = tsvData.split("::");
            for(int q=0; q<tmp.length; q++ ){
                // saveItems ends each record with "|" before "::", so this split gives 63 fields;
                // the last one is empty and is not read.
                String rots[] = tmp[q].split("\\|", -1);
                // Each list starts empty and is filled only from a non-empty column, so a null
                // list written by saveItems reloads as an empty list, not null.
                ArrayList<String[]> chkList_custom = new ArrayList<String[]>();
                ArrayList<String[]> chkList_template = new ArrayList<String[]>();

                // Column 7 holds the history notes flattened with "}" after every element,
                // eight elements per entry. For example, two entries give 16 tokens, read at j = 0
                // and j = 8. An empty column splits to [""] and is skipped, as column 3 below is.
                // The token count must be a multiple of 8; an empty last element is dropped by
                // split and breaks that count. Column 8 (four per entry, "~") and column 25
                // (three per entry, "~") follow the same rule.
                String creates[] = rots[7].split("\\}");
                if(!creates[0].equals("")) {
                    for (int j = 0; j < creates.length; j = j + 8) {
                        String[] temp = {creates[j],creates[j + 1],creates[j + 2],creates[j + 3],creates[j + 4],creates[j + 5],creates[j + 6],creates[j + 7]};
                        chkList_custom.add(temp);
                    }
                }

                String temps[] = rots[8].split("~");
                if(!temps[0].equals("")) {
                    for (int j = 0; j < temps.length; j = j + 4) {
                        String[] temp = {temps[j],temps[j + 1],temps[j + 2],temps[j + 3]};
                        chkList_template.add(temp);
                    }
                }

                ArrayList<String[]> div_fields = new ArrayList<String[]>();
                // Column 3 comes from saveItems' medication list, ten ">"-ended values per
                // element, so it is read back in groups of ten. The other ">" columns pair up the
                // same way: 41 with medHistory (11), 42 with adminTypes (2), 38 with prn (7) and
                // 39 with tasks (4).
                String divs[] = rots[3].split(">");
                if(!divs[0].equals("")) {
                    for (int j = 0; j < divs.length; j = j + 10) {
                        String[] dTmp = {divs[j], divs[j + 1], divs[j + 2], divs[j + 3], divs[j + 4], divs[j + 5], divs[j + 6], divs[j + 7], divs[j + 8], divs[j + 9]};
                        div_fields.add(dTmp);
                    }
                }

                ArrayList<String[]> requests = new ArrayList<String[]>();
                // Eleven tokens per entry, matching the eleven values saveItems writes for each
                // medHistory element.
                String reqs[] = rots[41].split(">");
                if(!reqs[0].equals("")) {
                    for (int j = 0; j < reqs.length; j = j + 11) {
                        String[] rTmp = {reqs[j], reqs[j + 1], reqs[j + 2], reqs[j + 3], reqs[j + 4], reqs[j + 5], reqs[j + 6], reqs[j + 7], reqs[j + 8], reqs[j + 9], reqs[j + 10]};
                        requests.add(rTmp);
                    }
                }

                ArrayList<String[]> filterItems = new ArrayList<String[]>();
                // For example, two adminTypes pairs are written as "a>b>c>d>", which splits into
                // four tokens read at j = 0 and j = 2.
                String filters[] = rots[42].split(">");
                if(!filters[0].equals("")) {
                    for (int j = 0; j < filters.length; j = j + 2) {
                        String[] fTmp = {filters[j], filters[j + 1]};
                        filterItems.add(fTmp);
                    }
                }

                ArrayList<String[]> tags = new ArrayList<String[]>();
                // Seven per entry, matching saveItems' prn output.
                String gets[] = rots[38].split(">");
                if(!gets[0].equals("")) {
                    for (int j = 0; j < gets.length; j = j + 7) {
                        String[] tTmp = {gets[j], gets[j + 1], gets[j + 2], gets[j + 3], gets[j + 4], gets[j + 5], gets[j + 6]};
                        tags.add(tTmp);
                    }
                }

                ArrayList<String[]> values = new ArrayList<String[]>();
                // Four per entry, matching the tasks output.
                String vals[] = rots[39].split(">");
                if(!vals[0].equals("")) {
                    for (int j = 0; j < vals.length; j = j + 4) {
                        String[] vTmp = {vals[j], vals[j + 1], vals[j + 2], vals[j + 3]};
                        values.add(vTmp);
                    }
                }

                ArrayList<String[]> actions = new ArrayList<String[]>();
                String acts[] = rots[25].split("~");
                if(!acts[0].equals("")) {
                    for (int j = 0; j < acts.length; j = j + 3) {
                        String[] temp = {acts[j],acts[j + 1],acts[j + 2]};
                        actions.add(temp);
                    }
                }

                // The constructor takes the 62 columns in order, with the parsed lists in place of
                // columns 3, 7, 8, 25, 38, 39, 41 and 42. A record that splits to fewer than 62
                // fields throws here; the split keeps empty last columns.
                RotaEntry tMp = new RotaEntry(rots[0],rots[1],rots[2],div_fields,rots[4],rots[5],rots[6],chkList_custom,chkList_template,rots[9],rots[10],rots[11],rots[12],rots[13],rots[14],rots[15],rots[16],rots[17],rots[18],rots[19],rots[20],rots[21],rots[22],rots[23],rots[24],actions,rots[26],rots[27],rots[28],rots[29],rots[30],rots[31],rots[32],rots[33],rots[34],rots[35],rots[36],rots[37],tags,values,rots[40],requests,filterItems,rots[43],rots[44],rots[45],rots[46],rots[47],rots[48],rots[49],rots[50],rots[51],rots[52],rots[53],rots[54],rots[55],rots[56],rots[57],rots[58],rots[59],rots[60],rots[61]);
                // q equals the current list size here, so this appends, keeping file order.
                tList.add(q,tMp);
            }
        }

        return tList;
    }

    /**
     * Passes status and task_id to the first entry with the matching rota id and rewrites the
     * file. Which task inside the entry changes is decided by RotaEntry.setTaskStatus.
     */
    public void updateTaskStatus(String rota_id, String storage_file,String status,String task_id){
        ArrayList<RotaEntry> tList = loadItems(storage_file);

        for(int i=0; i<tList.size(); i++){
            if(tList.get(i).getRotaId().equals(rota_id)) {
                tList.get(i).setTaskStatus(status, task_id);
                saveItems(tList, storage_file);
                break;
            }
        }
    }

    // save all rotas to device
    public void saveItems(ArrayList<RotaEntry> storage_list,String data_file){
        String tsvData = "";
        // Needed because writeFile appends; without it the new records would follow the old ones,
        // and loadItems would return both sets.
        context.deleteFile(data_file);
        for(int i=0; i<storage_list.size(); i++){
            // These are reset for each entry, so one record's nested lists never carry into the
            // next record.
            String historyNotes = "";
            String serviceNotes = "";
            String medication = "";
            String medHistory = "";
            String adminTypes = "";
            String riskAs = "";
            String prn = "";
            String tasks = "";

            // A null list is written as an empty column. Each element must have at least eight
            // values: a shorter array throws, and values past index 7 are not written.
            if(storage_list.get(i).historyNotes != null) {
                for (int j = 0; j < storage_list.get(i).historyNotes.size(); j++) {
                    historyNotes = historyNotes + storage_list.get(i).historyNotes.get(j)[0] + "}" + storage_list.get(i).historyNotes.get(j)[1] + "}" + storage_list.get(i).historyNotes.get(j)[2] + "}" + storage_list.get(i).historyNotes.get(j)[3] + "}" + storage_list.get(i).historyNotes.get(j)[4] + "}" + storage_list.get(i).historyNotes.get(j)[5] + "}" + storage_list.get(i).historyNotes.get(j)[6] + "}" + storage_list.get(i).historyNotes.get(j)[7] + "}";
                }
            }
            if(storage_list.get(i).serviceNotes != null) {
                for (int k = 0; k < storage_list.get(i).serviceNotes.size(); k++) {
                    // Four values per serviceNotes element, "~"-ended, for column 8.
                    serviceNotes = serviceNotes + storage_list.get(i).serviceNotes.get(k)[0] + "~" + storage_list.get(i).serviceNotes.get(k)[1] + "~" + storage_list.get(i).serviceNotes.get(k)[2] + "~" + storage_list.get(i).serviceNotes.get(k)[3] + "~";
                }
            }

            if(storage_list.get(i).medication != null) {
                for (int k = 0; k < storage_list.get(i).medication.size(); k++) {
                    // Ten values per medication element for column 3. As with the other lists, a
                    // shorter array throws and extra values are dropped.
                    medication = medication + storage_list.get(i).medication.get(k)[0] + ">" + storage_list.get(i).medication.get(k)[1] + ">" + storage_list.get(i).medication.get(k)[2] + ">" + storage_list.get(i).medication.get(k)[3] + ">" + storage_list.get(i).medication.get(k)[4] + ">" + storage_list.get(i).medication.get(k)[5] + ">" + storage_list.get(i).medication.get(k)[6] + ">" + storage_list.get(i).medication.get(k)[7] + ">" + storage_list.get(i).medication.get(k)[8] + ">" + storage_list.get(i).medication.get(k)[9] + ">";
                }
            }

            if(storage_list.get(i).medHistory != null) {
                for (int k = 0; k < storage_list.get(i).medHistory.size(); k++) {
                    // Eleven values per medHistory element for column 41.
                    medHistory = medHistory + storage_list.get(i).medHistory.get(k)[0] + ">" + storage_list.get(i).medHistory.get(k)[1] + ">" + storage_list.get(i).medHistory.get(k)[2] + ">" + storage_list.get(i).medHistory.get(k)[3] + ">" + storage_list.get(i).medHistory.get(k)[4] + ">" + storage_list.get(i).medHistory.get(k)[5] + ">" + storage_list.get(i).medHistory.get(k)[6] + ">" + storage_list.get(i).medHistory.get(k)[7] + ">" + storage_list.get(i).medHistory.get(k)[8] + ">" + storage_list.get(i).medHistory.get(k)[9] + ">" + storage_list.get(i).medHistory.get(k)[10] + ">";
                }
            }

            if(storage_list.get(i).adminTypes != null) {
                for (int k = 0; k < storage_list.get(i).adminTypes.size(); k++) {
                    // Two values per adminTypes element for column 42.
                    adminTypes = adminTypes + storage_list.get(i).adminTypes.get(k)[0] + ">" + storage_list.get(i).adminTypes.get(k)[1] + ">";
                }
            }

            if(storage_list.get(i).prn != null) {
                for (int k = 0; k < storage_list.get(i).prn.size(); k++) {
                    // Seven values per prn element for column 38.
                    prn = prn + storage_list.get(i).prn.get(k)[0] + ">" + storage_list.get(i).prn.get(k)[1] + ">" + storage_list.get(i).prn.get(k)[2] + ">" + storage_list.get(i).prn.get(k)[3] + ">" + storage_list.get(i).prn.get(k)[4] + ">" + storage_list.get(i).prn.get(k)[5] + ">" + storage_list.get(i).prn.get(k)[6] + ">";
                }
            }

            if(storage_list.get(i).tasks != null) {
                for (int k = 0; k < storage_list.get(i).tasks.size(); k++) {
                    // Four values per tasks element for column 39.
                    tasks = tasks + storage_list.get(i).tasks.get(k)[0] + ">" + storage_list.get(i).tasks.get(k)[1] + ">" + storage_list.get(i).tasks.get(k)[2] + ">" + storage_list.get(i).tasks.get(k)[3] + ">";
                }
            }

            if(storage_list.get(i).riskAs != null) {
                for (int k = 0; k < storage_list.get(i).riskAs.size(); k++) {
                    // Three values per riskAs element, "~"-ended, for column 25.
                    riskAs = riskAs + storage_list.get(i).riskAs.get(k)[0] + "~" + storage_list.get(i).riskAs.get(k)[1] + "~" + storage_list.get(i).riskAs.get(k)[2] + "~";
                }
            }

            // The column order must match the indices loadItems reads and the order of the
            // RotaEntry constructor. String concatenation turns a null scalar field into the text
            // "null", which reloads as that string. The closing "|::" adds the empty 63rd field
            // and the record separator.
            tsvData = storage_list.get(i).date + "|" + storage_list.get(i).clientName + "|" + storage_list.get(i).serviceTitle + "|" + medication + "|" + storage_list.get(i).stime  + "|" + storage_list.get(i).etime + "|" + storage_list.get(i).gender + "|" + historyNotes + "|" + serviceNotes + "|" + storage_list.get(i).house + "|" + storage_list.get(i).ad2 + "|" + storage_list.get(i).ad3 + "|" + storage_list.get(i).post + "|" + storage_list.get(i).county + "|" + storage_list.get(i).area + "|" + storage_list.get(i).imagePath + "|" + storage_list.get(i).callType + "|" + storage_list.get(i).linkupName + "|" + storage_list.get(i).linkupTel + "|" + storage_list.get(i).nfcTagId + "|" + storage_list.get(i).rotaId + "|" + storage_list.get(i).status + "|" + storage_list.get(i).carePlanTitle + "|" + storage_list.get(i).carePlanReadStatus + "|" + storage_list.get(i).carePlanId + "|" + riskAs + "|" + storage_list.get(i).allergies + "|" + storage_list.get(i).isSigned + "|" + storage_list.get(i).doctorName + "|" + storage_list.get(i).doctorTel + "|" + storage_list.get(i).keySafe + "|" + storage_list.get(i).doctorTel2 + "|" + storage_list.get(i).doctorTelEmergency + "|" + storage_list.get(i).doctorAdd + "|" + storage_list.get(i).doctorPost + "|" + storage_list.get(i).religion + "|" + storage_list.get(i).atime + "|" + storage_list.get(i).dtime + "|" + prn + "|" + tasks + "|" + storage_list.get(i).clientTel + "|" + medHistory + "|" + adminTypes + "|" + storage_list.get(i).clientId + "|" + storage_list.get(i).language + "|" + storage_list.get(i).dob + "|" + storage_list.get(i).breakMinutes + "|" + storage_list.get(i).companyQr + "|" + storage_list.get(i).pharmacyName + "|" + storage_list.get(i).pharmacyTel + "|" + storage_list.get(i).pharmacyTel2 + "|" + storage_list.get(i).pharmacyTelEmergency + "|" + storage_list.get(i).pharmacyAdd + "|" + storage_list.get(i).pharmacyPost + "|" + storage_list.get(i).medLocation + "|" + storage_list.get(i).nokName + "|" + storage_list.get(i).nokAdd + "|" + storage_list.get(i).nokRel + "|" + storage_list.get(i).nokTel + "|" + storage_list.get(i).nokTel2+ "|" + storage_list.get(i).buttonClock + "|" + storage_list.get(i).doorCancel + "|::";
            // One append per record; the file is complete only after the loop ends.
            writeFile(tsvData, data_file);
        }
    }

    /**
     * MODE_APPEND creates the file if it is missing and adds to its end, with no separator or
     * newline. Failures are logged, not thrown, so callers cannot tell that a write failed.
     */
    public void writeFile(String data, String fileName) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_APPEND));
            outputStreamWriter.write(data);
            // Closing flushes the writer; data still buffered when the method returns would not
            // reach the file.
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public void clearOldRotas(){
        Calendar cal = Calendar.getInstance();
        // Calendar carries the subtraction across month and year boundaries, so on the 1st or 2nd
        // of a month the result is a day in the previous month.
        cal.add(Calendar.DATE, -2);
        // Deletes only the file for the day exactly two days back, named "rota" plus dateHelper's
        // yyyy-MM-dd output plus ".txt". Files from earlier days are not touched by this method.
        String dueDate = dateHelper.formatDate("yyyy-MM-dd", cal);
        String rotas_file = "rota"+dueDate+".txt";
        context.deleteFile(rotas_file);
    }

    /**
     * If the file is missing, the default "true" is written, so the first call creates the file.
     * Later calls return whatever is stored, which is "" if the file is empty.
     */
    public String getAcknowledgement(){
        String rtnVal = "true";
        if(fileExists("OPAckDetails220285.txt")){
            rtnVal = readFile("OPAckDetails220285.txt");
        }
        else{
            setAcknowledgement(rtnVal);
        }
        return rtnVal;
    }

    /**
     * Slot 8, rewritten by setShiftCode.
     */
    public String getShiftCode(){
        String rtnVal = "false";
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 13){
                rtnVal = details[8];
            }
        }
        return rtnVal;
    }

    /**
     * The "Not Signed" fallback is returned when there is no clocked-in file or the record does
     * not have nine fields.
     */
    public String getMedicationStatus(){
        String rtnVal = "Not Signed";
        if(fileExists("OPClockedDetails220285.txt")){
            String dlDets = readFile("OPClockedDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 9){
                rtnVal = details[6];
            }
        }
        return rtnVal;
    }

    /**
     * A stored value of "Not Done" cannot be told apart from the fallback.
     */
    public String getTaskStatus(){
        String rtnVal = "Not Done";
        if(fileExists("OPClockedDetails220285.txt")){
            String dlDets = readFile("OPClockedDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 9){
                rtnVal = details[7];
            }
        }
        return rtnVal;
    }

    /**
     * Shares the "Not Done" fallback with getTaskStatus.
     */
    public String getChartsFlag(){
        String rtnVal = "Not Done";
        if(fileExists("OPClockedDetails220285.txt")){
            String dlDets = readFile("OPClockedDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 9){
                rtnVal = details[8];
            }
        }
        return rtnVal;
    }

    /**
     * The clocked getters from here to getClockedInTime all fall back to "Not Clocked In". This
     * one reads slot 0.
     */
    public String getClockedInClientName(){
        String rtnVal = "Not Clocked In";
        if(fileExists("OPClockedDetails220285.txt")){
            String dlDets = readFile("OPClockedDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 9){
                rtnVal = details[0];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 5, the rota file id saved at clock-in.
     */
    public String getClockedInRotaFileId(){
        String rtnVal = "Not Clocked In";
        if(fileExists("OPClockedDetails220285.txt")){
            String dlDets = readFile("OPClockedDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 9){
                rtnVal = details[5];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 4.
     */
    public String getClockedInServiceId(){
        String rtnVal = "Not Clocked In";
        if(fileExists("OPClockedDetails220285.txt")){
            String dlDets = readFile("OPClockedDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 9){
                rtnVal = details[4];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 3.
     */
    public String getClockedInServiceName(){
        String rtnVal = "Not Clocked In";
        if(fileExists("OPClockedDetails220285.txt")){
            String dlDets = readFile("OPClockedDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 9){
                rtnVal = details[3];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 1.
     */
    public String getClockedInTagId(){
        String rtnVal = "Not Clocked In";
        if(fileExists("OPClockedDetails220285.txt")){
            String dlDets = readFile("OPClockedDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 9){
                rtnVal = details[1];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 2, returned as the string that was stored.
     */
    public String getClockedInTime(){
        String rtnVal = "Not Clocked In";
        if(fileExists("OPClockedDetails220285.txt")){
            String dlDets = readFile("OPClockedDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 9){
                rtnVal = details[2];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 0 of the login record.
     */
    public String getCompanyNumber(){
        String rtnVal = "false";
        if(fileExists("OPLoggedInDetails220285.txt")){
            String dlDets = readFile("OPLoggedInDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            // Login getters need exactly three fields.
            if(details.length == 3){
                rtnVal = details[0];
            }
        }
        return rtnVal;
    }

    /**
     * Returns null when the file is missing. Without a limit, split drops trailing empty pieces,
     * so "a|b|" gives ["a", "b"], while an empty file gives [""], one element.
     */
    public String[] getCompletedServices(){
        String[] rtnVal = null;
        if(fileExists("completedServices.txt")){
            String dlDets = readFile("completedServices.txt");
            rtnVal = dlDets.split("\\|");
        }
        return rtnVal;
    }

    /**
     * Slot 12, the last main-details field.
     */
    public String getDaysBackward(){
        String rtnVal = "false";
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 13){
                rtnVal = details[12];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 11.
     */
    public String getDaysForward(){
        String rtnVal = "false";
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 13){
                rtnVal = details[11];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 7 is the constant written by saveMainDetails, and the setters here copy it through
     * unchanged.
     */
    public String getRegion(){
        String rtnVal = "false";
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 13){
                rtnVal = details[7];
            }
        }
        return rtnVal;
    }


    /**
     * Slot 6, rewritten by setCompany.
     */
    public String getCompanyName(){
        String rtnVal = "false";
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 13){
                rtnVal = details[6];
            }
        }
        return rtnVal;
    }



    /**
     * Slot 3, rewritten by setTeam.
     */
    public String getTeam(){
        String rtnVal = "false";
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 13){
                rtnVal = details[3];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 1 of the login record.
     */
    public String getLoggedInUser(){
        String rtnVal = "false";
        if(fileExists("OPLoggedInDetails220285.txt")){
            String dlDets = readFile("OPLoggedInDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 3){
                rtnVal = details[1];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 2 of the login record.
     */
    public String getLoggedInToken(){
        String rtnVal = "false";
        if(fileExists("OPLoggedInDetails220285.txt")){
            String dlDets = readFile("OPLoggedInDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 3){
                rtnVal = details[2];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 4, rewritten by setEmail.
     */
    public String getEmail(){
        String rtnVal = "false";
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 13){
                rtnVal = details[4];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 5, stored as given by setLastDownloadDate.
     */
    public String getLastDownloadDate(){
        String rtnVal = "false";
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 13){
                rtnVal = details[5];
            }
        }
        return rtnVal;
    }

    /**
     * Slot 9, rewritten by setShortVisitMode.
     */
    public String getShortVisitMode(){
        String rtnVal = "false";
        if(fileExists("OPMainDetails220285.txt")){
            String dlDets = readFile("OPMainDetails220285.txt");
            String[] details = dlDets.split("\\|", -1);
            if(details.length == 13){
                rtnVal = details[9];
            }
        }
        return rtnVal;
    }

}
