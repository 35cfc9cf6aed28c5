/*
 * Turns a byte stream from the air-conditioning controller into checked frames and copies each
 * decoded payload into the shared objects returned by AirTouchData.instance() and
 * AirTouchConfig.instance(). onRecv feeds each byte to the readOneByte state machine. When a
 * frame's last CRC byte arrives, onCommandRecved checks the CRC and picks an unpack method by
 * command byte. Each unpack method reads fixed offsets in data and sets lastResult, which onRecv
 * returns once and then clears. The parser state lives in fields, so a frame split across several
 * onRecv calls is still assembled. A few replies only trigger a follow-up query on the CommTool
 * connection.
 */
package au.com.norraren.airtouch4.communication;

import au.com.norraren.airtouch4.data.ACData;
import au.com.norraren.airtouch4.data.AirTouchConfig;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.data.FavouriteData;
import au.com.norraren.airtouch4.data.GroupData;
import au.com.norraren.airtouch4.data.ProgramData;
import au.com.norraren.airtouch4.data.ProgramNewData;
import au.com.norraren.airtouch4.data.TimerData;
import au.com.norraren.airtouch4.tools.CommTool;
import au.com.norraren.airtouch4.tools.FunctionTool;

public class DataFormatterAT4 extends AT4Command implements DataFormatter {

        /**
         * Payload of the frame being assembled, sized from its length field; the unpack methods
         * read it only after the CRC matched.
         */
        private byte[] data;
        private byte command;
        /**
         * Payload length, built big-endian from the two length bytes; reset to 0 whenever a 0x55
         * header byte is accepted.
         */
        private int dataLength;
        /**
         * The two received CRC bytes; index 0 is compared with the high byte of the computed
         * value, index 1 with the low byte.
         */
        private byte[] crc = new byte[2];
        /**
         * The six bytes between the two header bytes and the payload (address, command and
         * length), kept because the CRC covers them together with the payload.
         */
        private byte[] headerBuf = new byte[6];
        /**
         * Next write position in data while in state 8.
         */
        private int curIndex;
        /**
         * Kept across onRecv calls, so a frame that arrives over several buffers resumes where it
         * stopped.
         */
        private int state = 0; // 0-1: header, 2-4: address, 5: command, 6-7: data length, 8: data,
                // 9-10: CRC
        private int lastResult;
        /**
         * True when the second header byte was 0x56 instead of 0x55; checkServerCommand records a
         * result only for such frames.
         */
        private boolean serverCommand;



        /**
         * Sends the query-program command as soon as this formatter is selected, but only if
         * CommTool already holds a connection.
         */
        @Override
        public void onSelected() {
            DeviceConnection conn = CommTool.instance().getConnection();
            if( null != conn ){
                conn.sendData( this.getQueryProgramCmd() );
            }
        }

        @Override
        public int onRecv(byte[] buffer, int length){
            if(length >0 ){
                for(int i=0 ; i < length; i++){
                    readOneByte( buffer[i] );
                }
            }
            int ret = lastResult;
            if( ret != 0 ){
                lastResult = 0;
            }

            return ret;
        }

        private void readOneByte(byte b){

            // Bytes received in states 2 to 7 are stored before the switch moves state on, so
            // state-2 gives indexes 0 to 5 of headerBuf.
            if( 1 < state && state < 8 ){
                headerBuf[state-2] = b;
            }
            switch(state){
                case 0:
                case 1: {
                    // A frame starts with 0x55 0x55, or with 0x55 0x56 for a server command; any
                    // other byte sends the parser back to looking for the first 0x55.
                    if (b == 0x55) {
                        serverCommand = false;
                        if (state == 0) {
                            state = 1;
                        } else {
                            state = 2;
                        }
                        dataLength = 0;
                    } else if (b == 0x56 && state == 1) {
                        serverCommand = true;
                        state = 2;
                    } else {
                        state = 0;
                    }
                    break;
                }
                case 2:{
                    // The first address byte must have a high nibble of 0xB or 0xC, or be 0xFD,
                    // 0xFE or 0xFF; anything else drops the frame and the search for a header
                    // starts again.
                    if ((b & 0xf0) == 0xb0 || (b & 0xf0) == 0xc0 || b == (byte)0xfd || b == (byte)0xfe || b == (byte)0xff) {
                        state = 3;
                    } else {
                        state = 0;
                    }
                    break;
                }
                case 3:
                case 4: {
                    state ++;
                    break;
                }
                case 5: {
                    command = b;
                    state = 6;
                    break;
                }
                case 6:
                case 7:{
                    // Big-endian length: bytes 0x01 0xC4 give 1*256 + 196 = 452.
                    dataLength = dataLength*256 + (b & 0xff) ;
                    state++;
                    if( 8 == state ){
                        curIndex = 0;
                        data = new byte[dataLength];
                        // A zero-length payload skips state 8 and goes straight to the CRC bytes.
                        if( 0 == dataLength ){
                            state = 9;
                        }
                    }
                    break;
                }
                case 8:{
                    data[curIndex] = b;
                    curIndex++;

                    if( curIndex == dataLength) {
                        state ++;
                    }
                    break;
                }
                case 9:
                case 10: {
                    crc[state-9] = b;
                    state ++;
                    // After the second CRC byte the frame is handled and the parser is reset for
                    // the next header, whether or not the CRC matches.
                    if( state > 10 ){
                        onCommandRecved();
                        state = 0;
                    }
                    break;
                }
            }

        }

        private void onCommandRecved(){

            // The CRC covers the six header bytes after the two header bytes and then the payload,
            // in that order.
            byte[] buf = new byte[dataLength+6];
            System.arraycopy(headerBuf, 0, buf, 0, 6);
            System.arraycopy(data, 0, buf, 6, dataLength);

            int calculatedCrc = FunctionTool.crc16Modbus(buf,0, dataLength+6);
            byte crc1 = (byte)( (calculatedCrc&0xff00) >> 8 ) ;
            byte crc2 = (byte) (calculatedCrc&0xff) ;

            // A frame whose CRC does not match is dropped without changing lastResult.
            if( crc1 != crc[0] || crc2 != crc[1] ){
                return ;
            }

            System.out.println(" **** Recv COMMAND :" + Integer.toHexString(command)+", L:"+dataLength);
            if( command == 0x2f ) {
                unpackFullState();
            }else if( command == CMD_EXPANDED ) {
                unpackExtendData();
            }
            else if( command == 0x2d ) {
                unpackACData();
            }
            else if( command == 0x2b ) {
                unpackGroupData();
            }
            else if( command == 0x31 ) {
                // This reply is not parsed; it only triggers a group query.
                CommTool.instance().getConnection().sendData( this.getQueryGroupCmd() );
            }
            else if( command == 0x33 ) {
                unpackFavouriteResponse();
            }
            else if( command == 0x35 ) {
                unpackProgramResponse();
            }
            else if( command == 0x37 ) {
                unpackACTimer();
            }
            else if( command == 0x39 ) {
                unpackGroupProgram();
            }
            else if( command == 0x3b ) {
                unpackACProgram();
            }

            else if( command == CMD_PROGRAM_NEW ) {
                unpackProgramNewResponse();
            }

            else if( command == 0x53 ) {
                unpackGroupName();
            }
            else if( command == 0x55 ) {
                unpackOwnerName();
            }
            else if( command == 0x69 ) {
                unpackSpill();
                // Spill and AC-setting replies both change what decides a group's hidden flag, so
                // the hidden flags are recomputed after either one.
                updateHideSpillGroup();
            }
            else if( command == 0x79 ) {
                unpackACSetting();
                updateHideSpillGroup();
            }

            else if( command == 1) {
                // Commands 1 to 4 map to base codes 510, 530, 540 and 520 in this order: 1 to 510,
                // 2 to 530, 3 to 540, 4 to 520.
                this.checkServerCommand(510);
            }
            else if( command == 4) {
                this.checkServerCommand(520);
            }
            else if( command == 2) {
                this.checkServerCommand(530);
            }
            else if( command == 3) {
                this.checkServerCommand(540);
            }
            else if( command == 0x61 ) {
                // Like 0x31, this reply only triggers a query, here for the full state.
                CommTool.instance().getConnection().sendData( this.getQueryStateCmd() );
            }
        }

        private void checkServerCommand(int code){
            // Reads the first payload byte as a signed value: a base of 510 with data[0] = 2 gives
            // a lastResult of 512.
            if( serverCommand && dataLength > 0 ){
                lastResult = code +data[0];
            }
        }

        private String formatVersion(int start){
            String hex[] ={"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
            byte b0 = data[start];
            byte b1 = data[start+1];
            return hex[(b0&0xF0)>>4]+ "."+ hex[b0&0xF]
                    + "." + hex[(b1&0xF0)>>4] + "."+ hex[b1&0xF]  ;
        }

        /**
         * Two payload layouts are chosen by the first two bytes: 0x03 0xFF carries the whole
         * system configuration and state, and 0x0C 0x00 carries the program tables.
         */
        private void unpackFullState(){
            AirTouchData airTouchData = AirTouchData.instance();

            if( dataLength < 2 ){
                return ;
            }

            if( this.data[0] == 0x03 && this.data[1] == (byte)(0xff)  ){

                // 0x1C4 (452) is exactly enough for the last group state block: 0x164 + 15*6 + 6 =
                // 452.
                if( dataLength < 0x1c4 ){
                    return ;
                }

                airTouchData.setGroupNumber( this.data[12]&0xFF  );
                airTouchData.setACNumber( this.data[13] & 0xF );
                airTouchData.setOneDuctSys( (this.data[13]&0x80)!=0 );
                airTouchData.setServiceDue( this.data[15] );

                airTouchData.setDeviceId( getId(2) );
                airTouchData.setHwVersion(formatVersion(6));
                airTouchData.setFwVersion(formatVersion(8));
                airTouchData.setServiceName( getStringFrom(16,10) );
                airTouchData.setServicePhone( getStringFrom(16+10,12) );
                airTouchData.setOwnerName( getStringFrom(16+26,16) );
                airTouchData.setDisplaySensor( (this.data[15+45]&0x8)!=0 );


                System.out.println(" ++++ "+airTouchData.getOwnerName() + ", AC:"+airTouchData.getACCount()+", Group:"+airTouchData.getGroupCount());

                // acGroupEnds holds the exclusive end index of each AC's groups and is used to map
                // group numbers to ACs. The two setpoint arrays hold the limits passed on to those
                // groups, with 16 and 32 as defaults.
                int[] acGroupEnds = {0,0,0,0};
                int[] acMinSetpoint = {16,16,16,16};
                int[] acMaxSetpoint = {32,32,32,32};
                int curStart = 0;
                for( int i=0; i < 4;i++){
                    ACData acData = airTouchData.getACData(i);
                    if( null == acData ){
                        // On a one-duct system all 16 groups belong to slot 0. On any other system
                        // a missing AC ends where the previous one did, so it owns no groups.
                        if( airTouchData.isOneDuctSys() ){
                            acGroupEnds[i] = 16;
                        }else{
                            acGroupEnds[i] = curStart;
                            System.out.println(" +++ No AC: index="+i+", start="+curStart);

                        }
                        continue;
                    }

                    // Each AC has an 18-byte configuration block from offset 52, so AC 1's block
                    // starts at 70.
                    int offset = 52 + 18 * i;

                    String name = getStringFrom(offset + 20,8);
                    String defaultName = "UNIT"+(i+1);

                    acData.setGroupStart( this.data[offset + 10] & 0xFF );
                    acData.setGroupCount( this.data[offset + 11] & 0xFF );
                    acData.setSetpointLimit(this.data[offset + 19], this.data[offset + 18]);

                    // Little-endian: bytes 0x15 0x00 at offsets 12 and 13 give 21, which
                    // getBrandById maps to PANASONIC.
                    int brandValue = (this.data[offset + 13]&0xFF)*256 + (this.data[offset + 12]&0xFF);
                    acData.setBrandValue( brandValue );
                    acData.setBrand( getBrandById(brandValue) );

                    acData.setThermostat( this.data[offset + 14] & 0xFF );

                    // A name still at its default, such as "UNIT2" for index 1, is shown as the
                    // brand name instead, unless the brand is Other.
                    if( name.compareTo(defaultName)==0 && acData.getBrand() != ACData.ACBrand.Other ){
                        acData.setName(  acData.getBrandString() );
                    }else{
                        acData.setName(  name );
                    }

                    unpackACModeDefine(acData, this.data[offset + 16]) ;
                    unpackACFanSpeedDefine(acData, this.data[offset + 17]) ;

                    // The AC state blocks are 8 bytes each from 0x144 (324); timers are 4 bytes
                    // per AC from 0x134 (308), with the on timer first and the off timer 2 bytes
                    // later.
                    unpackACState(acData, 0x144+i*8, i );

                    int timerBase = 0x134+4*i;
                    unpackTimerData(timerBase, acData.getOnTimerData());
                    unpackTimerData(timerBase+2, acData.getOffTimerData());

                    if( airTouchData.isOneDuctSys() ){
                        // On a one-duct system slot 0 keeps the tightest range over all ACs:
                        // minimums 16 and 18 with maximums 30 and 32 give 18 to 30.
                        if( acMinSetpoint[0] < acData.getMinSetpoint() ){
                            acMinSetpoint[0]= acData.getMinSetpoint();
                        }
                        if( acMaxSetpoint[0]> acData.getMaxSetpoint() ){
                            acMaxSetpoint[0]= acData.getMaxSetpoint();
                        }
                        acGroupEnds[i] = 16;
                    }else {
                        acMinSetpoint[i]= acData.getMinSetpoint();
                        acMaxSetpoint[i]= acData.getMaxSetpoint();

                        // Running total of group counts: counts 3 and 2 give ends 3 and 5, so
                        // groups 0 to 2 belong to AC 0 and groups 3 and 4 to AC 1.
                        curStart += acData.getGroupCount();
                        acGroupEnds[i] = curStart;
                    }

                }


                int acIndex = 0;
                for( int i=0; i < 16;i++){
                    GroupData groupData = airTouchData.getGroupData(i);
                    if( null == groupData ){
                        continue;
                    }

                    // acIndex moves forward at most one AC per group, as the running ends are
                    // passed.
                    if( acGroupEnds[acIndex] <= i ){
                        acIndex++;
                    }
                    // Group names are 8 bytes each from offset 134, and the 6-byte group state
                    // blocks start at 0x164 (356).
                    String name = getStringFrom(134+i*8,8);

                    groupData.setName(name);

                    unpackGroupState(groupData, 0x164+i*6);

                    // A group past the fourth AC's end falls back to the default limits 16 to 32.
                    if(acIndex < 4) {
                        groupData.setSetpointLimit(acMinSetpoint[acIndex], acMaxSetpoint[acIndex]);
                    }else{
                        groupData.setSetpointLimit(16,32);
                    }
                }

                for( int i=0; i < 4; i++){
                    FavouriteData fav = new FavouriteData();
                    // The favourites are 10 bytes each from 0x10C (268), so the four of them end
                    // at 308, where the timer blocks begin.
                    unpackFavourite(fav, 0x10C+i*10);
                    airTouchData.setFavouriteData(i, fav);
                }

                airTouchData.updateACSetpointAbility();
                lastResult = 1;
            }
            else if( this.data[0] == 0x0c && this.data[1] == 0x00  ){

                // 0x15C (348) covers the four program tables (2 + 4*84 = 338), the 8 group bytes
                // at 338 to 345 and the 2 AC bytes at 346 and 347.
                if( dataLength < 0x15C ){
                    return ;
                }

                for( int i=0; i< 4; i++){
                    ProgramData program = new ProgramData();
                    // Each program table has 7 days of 12 bytes, which makes 84 bytes (21*4).
                    unpackProgramSetting(program, 2+i*21*4 );
                    airTouchData.setProgramData( i+1, program);
                }

                for( int i=0; i< 8; i++){

                    // Each byte holds two groups: the low nibble is for the even group and the
                    // high nibble for the odd one.
                    int index0 = i*2 ;
                    int index1 = i*2+1 ;

                    GroupData group = airTouchData.getGroupData( index0 );
                    if( null != group ){
                        group.setProgramNumber( formatProgramNumber(this.data[338+i]&0xf) );
                    }

                    group = airTouchData.getGroupData( index1 );
                    if( null != group ){
                        // Masking with 0xF after the shift drops the sign bits that a byte of 0x80
                        // or above would carry.
                        group.setProgramNumber( formatProgramNumber( (this.data[338+i]>>4)&0xf) );
                    }
                }

                for( int i=0; i< 2; i++){

                    int index0 = i*2 ;
                    int index1 = i*2+1 ;

                    ACData acData = airTouchData.getACData( index0 );

                    if( null != acData ){
                        acData.setProgramNumber( formatProgramNumber( this.data[346+i]&0xf) );
                    }

                    acData = airTouchData.getACData( index1 );
                    if( null != acData ){
                        acData.setProgramNumber( formatProgramNumber( (this.data[346+i]>>4)&0xf) );
                    }
                }
                lastResult = 1;
            }

        }

        /**
         * Extended frames start with CMD_EXPANDED_BYTE, and their second byte picks the
         * subcommand. Each branch checks the payload length before it reads.
         */
        private void unpackExtendData(){
            AirTouchData airTouchData = AirTouchData.instance();

            if( dataLength < 2 ){
                return ;
            }

            if( this.data[0] == CMD_EXPANDED_BYTE ) {
                if( this.data[1] == CMD_EX_AC_ERROR_CODE ){
                    if( this.dataLength < 4 ){
                        return ;
                    }
                    int acID = this.data[2]&0xFF;
                        ACData acData = airTouchData.getACData(acID);
                        if( null != acData ){
                            int errLength = this.data[3]&0xFF;
                            // getStringFrom stops at the end of the payload, so a stated length
                            // longer than the frame yields a shorter string.
                            acData.setErrorString(getStringFrom(4,errLength));
                        }
                }
                else if( this.data[1] == CMD_EX_SYS_INFO_UPDATE ){
                    if( this.dataLength < 4 ){
                        return ;
                    }
                    AirTouchData.instance().setUpdateAvailable( this.data[2] != 0 );

                    int versionLength = this.data[3];
                    AirTouchData.instance().setSwVersion(getStringFrom(4,versionLength));
                    lastResult = 1;
                }
                else if( this.data[1] == CMD_EX_REQ_UPNP_INFO ){
                    if( this.dataLength < 3 ){
                        return ;
                    }

                    // The status byte is always reported as 100 plus its value. The address
                    // details are read only when the status is 0 and there are more than 8 bytes.
                    lastResult = 100 + ( this.data[2] &0xFF );
                    if( this.data[2] == 0 && this.dataLength > 8 ) {
                        // Big-endian port: bytes 0x1F 0x90 give 31*256 + 144 = 8080.
                        int port = ( this.data[3] &0xFF ) * 256
                                +  ( this.data[4] &0xFF );
                        AirTouchConfig.instance().setTempValue( "UPnPPort", "" + port);

                        int ipLength = this.data[5] &0xFF;
                        // The fields are chained one after another, each length byte followed by
                        // its text. With ipLength 11 the token length sits at 17 and the token
                        // starts at 18. Every check returns early, keeping any values already
                        // stored.
                        if ( this.dataLength <ipLength + 7 ){
                            return ;
                        }
                        String ip = getStringFrom(6, ipLength);
                        AirTouchConfig.instance().setTempValue( "UPnPIP", ip );

                        int tokenLength = this.data[ipLength+6] &0xFF;
                        if ( this.dataLength < ipLength + tokenLength +8 ){
                            return ;
                        }
                        String token = getStringFrom(ipLength+7, tokenLength);
                        AirTouchConfig.instance().setTempValue( "UPnPToken", token );

                        int localIpLength = this.data[ipLength+tokenLength+7] &0xFF;
                        if ( this.dataLength < ipLength + tokenLength + localIpLength + 8){
                            return ;
                        }

                        String localIp = getStringFrom( ipLength + tokenLength+8 , localIpLength );
                        AirTouchConfig.instance().setTempValue( "UPnPLocalIP", localIp);

                    }

                }
                else if( this.data[1] == CMD_EX_CHECK_PERMISSION ){
                    if( this.dataLength < 3 ){
                        return ;
                    }

                    lastResult = 200 + ( this.data[2] &0xFF );
                }
            }
        }


        /**
         * Unknown ids fall through to Other. Ids 0 and 256 both give NONE, and 5 and 255 both give
         * MITSUBISHI_E.
         */
        private ACData.ACBrand getBrandById(int brandId){

            if(  0 == brandId || 256 == brandId ){
                return ACData.ACBrand.NONE;
            }
            if( 5 == brandId ){
                return ACData.ACBrand.MITSUBISHI_E;
            }
            if( 255 == brandId ){
                return ACData.ACBrand.MITSUBISHI_E;
            }
            if( 21 == brandId ){
                return ACData.ACBrand.PANASONIC;
            }
            if( 20 == brandId ){
                return ACData.ACBrand.HITACHI;
            }
            if( 16 == brandId ){
                return ACData.ACBrand.LG;
            }
            if( 15 == brandId ){
                return ACData.ACBrand.MITSUBISHI_HI;
            }

            if( 8 == brandId ){
                return ACData.ACBrand.DAIKIN;
            }

            if( 13 == brandId ){
                return ACData.ACBrand.FUJISTU;
            }
            if( 18 == brandId ){
                return ACData.ACBrand.SAMSUNG;
            }
            if( 31 == brandId ){
                return ACData.ACBrand.TOSHIBA;
            }


            if( 34 == brandId ){
                return ACData.ACBrand.CARRIERGATEWAY;
            }

            if( 48 == brandId ){
                return ACData.ACBrand.GREEGATEWAY;
            }


            if( 224 == brandId ){
                return ACData.ACBrand.CARRIER;
            }
            if( 225 == brandId ){
                return ACData.ACBrand.DFC;
            }
            if( 226 == brandId ){
                return ACData.ACBrand.HAIER;
            }

            return ACData.ACBrand.Other;
        }


        /**
         * The list is built in the fixed order COOL, HEAT, FAN, DRY, AUTO, whatever the bit
         * positions: mask 0x13 gives COOL, HEAT, AUTO. The array is then trimmed to the number
         * found.
         */
        private void unpackACModeDefine(ACData acData, byte mode){
            int index = 0;
            ACData.ACMode[] items = new ACData.ACMode[5];
            if( 0 != (mode& 0x10) ){
                items[index++] = ACData.ACMode.COOL;
            }
            if( 0 != (mode&0x02) ){
                items[index++] = ACData.ACMode.HEAT;
            }
            if( 0 != (mode&0x08) ){
                items[index++] = ACData.ACMode.FAN;
            }
            if( 0 != (mode&0x04) ){
                items[index++] = ACData.ACMode.DRY;
            }
            if( 0 != (mode&0x01) ){
                items[index++] = ACData.ACMode.AUTO;
            }

            ACData.ACMode[] modes = new ACData.ACMode[index];
            System.arraycopy(items,0, modes, 0, index);
            acData.setModeList(modes);

        }

        /**
         * Speeds are listed from QUIET up to TURBO with AUTO last, although AUTO is bit 0: mask
         * 0x1E gives QUIET, LOW, MED, HIGH.
         */
        private void unpackACFanSpeedDefine(ACData acData, byte speed){
            int index = 0;
            ACData.ACFanSpeed[] items = new ACData.ACFanSpeed[7];
            if( 0 != (speed& 0x02) ){
                items[index++] = ACData.ACFanSpeed.QUIET;
            }
            if( 0 != (speed&0x04) ){
                items[index++] = ACData.ACFanSpeed.LOW;
            }
            if( 0 != (speed&0x08) ){
                items[index++] = ACData.ACFanSpeed.MED;
            }
            if( 0 != (speed&0x10) ){
                items[index++] = ACData.ACFanSpeed.HIGH;
            }
            if( 0 != (speed&0x20) ){
                items[index++] = ACData.ACFanSpeed.POWERFUL;
            }
            if( 0 != (speed&0x40) ){
                items[index++] = ACData.ACFanSpeed.TURBO;
            }
            if( 0 != (speed&0x01) ){
                items[index++] = ACData.ACFanSpeed.AUTO;
            }

            ACData.ACFanSpeed[] speeds = new ACData.ACFanSpeed[index];
            System.arraycopy(items,0, speeds, 0, index);
            acData.setFanSpeedList(speeds);

        }


        /**
         * An 8-byte block: byte 0 bits 6 and 7 hold power, byte 1 holds mode (high nibble) and fan
         * (low nibble), byte 2 holds the setpoint and timer flag, bytes 4 and 5 the temperature,
         * and bytes 6 and 7 the error code. With a null acData the AC is looked up by acIndex.
         */
        private void unpackACState(ACData acData, int start, int acIndex ) {
            if( null == acData ){
                acData = AirTouchData.instance().getACData(acIndex);
            }
            if( null == acData ){
                return;
            }

            if( ((  this.data[start]>>6 )&3) == 0 ) {
                acData.setPower(false);
            }else if( 1 ==  (( this.data[start]>>6 )&3) ){
                acData.setPower(true);
            }else {
                acData.setPower(false);
                acData.setSupportCtrlMode(false);
                acData.setSupportCtrlFanSpeed(false);
                acData.setSupportCtrlSetpoint(false);
                acData.setShowTemperature(false);
                return;
            }

            setACMode(acData, (this.data[start+1] >> 4)&0xF);
            setACFanSpeed(acData, this.data[start+1]&0xF);
            int setpoint = this.data[start+2]&0x3F;

            // A setpoint of 63, all six bits set, means the setpoint cannot be controlled.
            if( 63 == setpoint ){
                acData.setSupportCtrlSetpoint(false);
            }else{
                acData.setSupportCtrlSetpoint(true);
                acData.setSetpoint( setpoint );
            }

            acData.setShowTemperature(true);
            acData.setTemperature( getTemperature(this.data[start+4], this.data[start+5]) );
            acData.setTimerSet( (this.data[start+2]&0x40) != 0 );
            System.out.println("  ***  Timer Set : "+acData.isTimerSet());

            // Big-endian error code. 0xFFFF, 0xFFFE or a brand value of 1 turn the controls back
            // off after they were set above.
            int errCode = ((this.data[start+6]&0xff)<<8) + (this.data[start+7]&0xff);
            acData.setErrorCode( errCode );

            if( 0xffff == errCode || 0xfffe == errCode ||
                    (acData.getBrandValue()==1) ) {
                acData.setPower(false);
                acData.setSupportCtrlMode(false);
                acData.setSupportCtrlFanSpeed(false);
                acData.setSupportCtrlSetpoint(false);
                acData.setShowTemperature(false);
            }

            if( 0 != errCode ){
                // Any nonzero error code asks CommTool to query the error code for this AC index.
                CommTool.instance().queryACErrorCode( acIndex );
            }
        }

        private void setACMode(ACData acData, int mode){
            System.out.println(" $$$$ "+acData.getName()+", mode:"+mode);
            // Values above 0x0E turn mode control off. Values 5 to 7 and 10 to 14 keep control on
            // but leave the mode unchanged, and 8 and 9 set only the auto-mode flag.
            if( mode > 0x0E ){
                acData.setSupportCtrlMode(false);
                return;
            }
            acData.setSupportCtrlMode(true);

            switch (mode) {
                case 0:
                    acData.setMode( ACData.ACMode.AUTO );
                    break ;
                case 1:
                    acData.setMode( ACData.ACMode.HEAT );
                    break ;
                case 2:
                    acData.setMode( ACData.ACMode.DRY );
                    break ;
                case 3:
                    acData.setMode( ACData.ACMode.FAN );
                    break ;
                case 4:
                    acData.setMode( ACData.ACMode.COOL );
                    break ;
                case 8:
                    acData.setAutoMode(true);
                    break ;
                case 9:
                    acData.setAutoMode(false);
                    break ;
            }
        }

        private void setACFanSpeed(ACData acData, int fanSpeed){
            System.out.println(" $$$$ "+acData.getName()+", fan:"+fanSpeed);
            // Values above 0x0E turn fan control off. Values 7 to 14 keep control on but leave the
            // fan speed unchanged.
            if( fanSpeed > 0x0E ){
                acData.setSupportCtrlFanSpeed(false);
                return;
            }
            acData.setSupportCtrlFanSpeed(true);

            switch (fanSpeed) {
                case 0:
                    acData.setFanSpeed( ACData.ACFanSpeed.AUTO );
                    break ;
                case 1:
                    acData.setFanSpeed( ACData.ACFanSpeed.QUIET);
                    break ;
                case 2:
                    acData.setFanSpeed( ACData.ACFanSpeed.LOW );
                    break ;
                case 3:
                    acData.setFanSpeed( ACData.ACFanSpeed.MED);
                    break ;
                case 4:
                    acData.setFanSpeed( ACData.ACFanSpeed.HIGH );
                    break ;
                case 5:
                    acData.setFanSpeed( ACData.ACFanSpeed.POWERFUL );
                    break ;
                case 6:
                    acData.setFanSpeed( ACData.ACFanSpeed.TURBO);
                    break ;
            }
        }

        /**
         * A 6-byte block. When groupData is null, the group is looked up from the low 6 bits of
         * byte 0.
         */
        private void unpackGroupState( GroupData groupData, int start){

            if( null == groupData ){
                int groupIndex = (this.data[start]&0x3f);
                groupData = AirTouchData.instance().getGroupData(groupIndex);
            }
            if( null == groupData ){
                return ;
            }

            boolean turboSet = (this.data[start+2]&0x40) != 0 ;
            groupData.setTurboSet(turboSet);

            // Power field 0 is off, 1 is on and 3 is turbo; a value of 2 leaves the power state
            // unchanged.
            int state = ( this.data[start]&0xC0 ) >>6;

            if( 0 == state ){
                groupData.setPowerState(GroupData.PowerState.OFF);
            }
            else if( 1 == state ){
                groupData.setPowerState(GroupData.PowerState.ON);
            }
            else if( 3 == state ){
                groupData.setPowerState(GroupData.PowerState.TURBO);
            }
            if( (this.data[start+5]&0x10) == 0 ) {
                groupData.setSpillOn(false);
            }else{
                groupData.setSpillOn(true);
            }

            // The low 3 bits of byte 5 hold the program: 7 gives 0, 0 to 3 give programs 1 to 4,
            // and 4 to 6 leave it unchanged.
            state = this.data[start+5] & 7;
            if( 7 == state ){
                groupData.setProgramNumber( 0 );
            }else if( state < 4){
                groupData.setProgramNumber( state+1 );
            }

            groupData.setPercentage( (this.data[start+1])&0x7F );

            // Without a sensor (byte 3 bit 7 clear) only percentage control applies, and the
            // setpoint, temperature and battery fields are not read.
            if( (this.data[start+3]&0x80)==0 ){
                groupData.setSensor(false);
                groupData.setPercentageCtrl(true);
            }else{
                groupData.setSensor(true);
                groupData.setSetpoint( this.data[start+2]&0x3f );
                groupData.setPercentageCtrl((this.data[start+1]&0x80)==0);
                // Byte 5 is shared: getTemperature uses only its top 3 bits, while its low bits
                // hold the spill flag and the program.
                groupData.setTemperature( getTemperature(this.data[start+4], this.data[start+5]) );
                boolean lowBattery = (this.data[start+2]&0x80)!=0;
                groupData.setLowBattery( lowBattery );
            }
        }

        /**
         * The 8-byte name is followed by two mask bytes: bit k of the first one is group k, and
         * bit k of the second is group k+8.
         */
        private void unpackFavourite(FavouriteData fav, int start){
            fav.setName( getStringFrom(start, 8) );
            byte mask = 1;
            for( int i=0; i< 8; i++){
                fav.setGroupOn(i, (this.data[start+8]&mask)!=0 );
                fav.setGroupOn(i+8, (this.data[start+9]&mask)!=0 );
                mask <<= 1;
            }
        }

        private void unpackProgramSetting(ProgramData program, int dataStart){
            for( int i=0; i<7; i++){
                ProgramData.Day day = ProgramData.getDayFromIndex(i+1);

                for( int j=0; j<2; j++){
                    TimerData onTimer = program.getOnTimerData(j,day);
                    TimerData offTimer = program.getOffTimerData(j,day);
                    // Each slot is 6 bytes: the on timer in bytes 0 and 1, a temperature in byte
                    // 2, and the off timer in bytes 4 and 5. Day i starts 12 bytes after day i-1.
                    int start = dataStart+i*12+j*6;

                    unpackTimerData(start, onTimer);
                    // The low 5 bits plus 4: a byte of 0x12 gives 18 + 4 = 22.
                    int temperature = (this.data[start+2]&0x1F)+4;
                    onTimer.setTemperature(temperature);

                    unpackTimerData(start+4, offTimer);
                }
            }
        }

        private void unpackTimerData(int start, TimerData timerData){
            // Bit 7 set means the timer is disabled. The time comes from the low 5 bits of the
            // first byte and the low 6 bits of the second.
            boolean enable = (this.data[start]&0x80)==0 ;
            timerData.setEnabled(enable);
            timerData.setTime(this.data[start]&0x1F, this.data[start+1]&0x3f);

        }

        /**
         * Builds four two-character parts. A byte whose two nibbles are both digits is printed as
         * hex, so 0x12 gives "12". The last two characters of "00" plus the text are kept.
         */
        private String getId(int start){
            StringBuilder builder = new StringBuilder();
            for( int i=0; i< 4; i++){

                String digits;
                if( (this.data[start+i]&0xF) > 9
                        || (this.data[start+i]&0xFF) > 0x9F ){
                    digits = "00" + this.data[start+i];
                }else{
                    digits = "00" + Integer.toHexString(this.data[start+i]);
                }
                builder.append(digits.substring(digits.length()-2));
            }

            return builder.toString();
        }

        /**
         * Stops at the first zero byte or at the end of the payload, so a stated length can never
         * read past data.
         */
        private String getStringFrom(int start, int length){
            StringBuilder builder = new StringBuilder();
            for( int i=0; i< length; i++){
                if( start + i >= dataLength ){
                    break;
                }
               char ch = (char)data[start+i] ;
                if( ch == 0 ){
                    break;
                }
                builder.append( ch );
            }
            return builder.toString();
        }

        /**
         * Combines the 8 bits of value1 with the top 3 bits of value2, subtracts 500, then divides
         * by 10 rounding away from zero. For 0x5F and 0x40: 95*8 + 2 - 500 = 262, plus 5 gives
         * 267, divided by 10 gives 26. 0xFF in value1 means no reading.
         */
        private int getTemperature(byte value1, byte value2){
            int value = value1 &0xFF ;
            if( value != 0xff ) {
                value = (value << 3) + ((value2 >> 5) & 7) - 500;
                if( value < 0 ){
                    value -= 5;
                }else{
                    value += 5;
                }
                value = value / 10;
            }else{
                return AirTouchData.sInvalidTemperature;
            }

            return value;
        }


        private void unpackACData(){
            // Each 8-byte record names its AC in the low nibble of its first byte; a trailing
            // partial record is ignored.
            for( int start = 0; start + 8 <= dataLength; start += 8){
                int acID = data[start]&0xf;
                unpackACState(null, start, acID );
            }
            AirTouchData.instance().updateACSetpointAbility();
            lastResult = 1;
        }

        private void unpackGroupData(){
            // 6-byte records, each naming its own group; a trailing partial record is ignored.
            for( int start = 0; start + 6 <= dataLength; start += 6){
                unpackGroupState(null, start);
            }
            AirTouchData.instance().updateACSetpointAbility();
            lastResult = 1;
        }

        private void unpackACTimer(){

            // Eight bytes per AC for four ACs: the on timer at i*8 and the off timer at i*8+2.
            if( dataLength < 32 ){
                return ;
            }

            for( int i=0; i < 4; i++){
                ACData acData = AirTouchData.instance().getACData(i);
                if( null == acData ){
                    continue;
                }

                unpackTimerData(i*8, acData.getOnTimerData());
                unpackTimerData(i*8+2, acData.getOffTimerData());
            }
            lastResult = 1;
        }

        private void unpackFavouriteResponse(){
            // The low nibble of byte 0 picks the favourite slot, followed by one 10-byte
            // favourite, which needs 11 bytes.
            if( dataLength < 11 ){
                return ;
            }

            int favID = this.data[0]&0xf;
                FavouriteData fav = new FavouriteData();
                unpackFavourite(fav, 1);
                AirTouchData.instance().setFavouriteData(favID, fav);
                lastResult = 1;
        }



        private void unpackProgramResponse(){
            // Byte 0 is the program index, stored as index + 1. It is followed by one 84-byte
            // table, so 85 bytes are needed.
            if( dataLength < 4*21+1 ){
                return ;
            }
                ProgramData program = new ProgramData();
                int index = this.data[0]+1;
                unpackProgramSetting(program, 1);
                AirTouchData.instance().setProgramData( index, program);
                lastResult = 1;

        }

        private void unpackGroupProgram(){
            int groupCount = AirTouchData.instance().getGroupCount();
            // One byte per configured group, mapped through formatProgramNumber.
            if( dataLength <  groupCount ){
                return ;
            }

            for( int i=0; i < groupCount; i++){
                GroupData groupData = AirTouchData.instance().getGroupData(i);
                if( null != groupData ){
                    groupData.setProgramNumber(formatProgramNumber( data[i]&0xFF) );
                }
            }

            lastResult = 1;
        }

        private void unpackACProgram(){
            int acCount = AirTouchData.instance().getACCount();
            if( dataLength < acCount ){
                return ;
            }

            for( int i=0; i < acCount; i++){
                ACData acData = AirTouchData.instance().getACData(i);
                if( null != acData ){
                    acData.setProgramNumber( formatProgramNumber( data[i]&0xFF) );
                }
            }

            lastResult = 1;
        }
        
        /**
         * Byte 0 is the program count, bit 0 of byte 1 links ACs to groups, and byte 3 is the
         * length of each record. Records start at byte 4 and are read while a whole one fits. A
         * length of 0 stops the loop at once, before it could spin.
         */
        private void unpackProgramNewResponse(){
            if( dataLength < 4 ){
                return ;
            }
              
            AirTouchData.instance().setProgramCount( data[0] & 0xFF );

            AirTouchData.instance().setLinkAcToGroups( (data[1]&1)!=0 );
                
              
            int progLength = data[3]&0xFF ;
                int pos = 4;            
                while( progLength > 0 && pos +progLength <= dataLength ){
                    // The low 3 bits of a record's first byte pick the program; a null result is
                    // skipped inside unpackProgramDataNew.
                    int pid = data[pos]&7;
                    ProgramNewData program = AirTouchData.instance().getProgramNewData(pid);

                    unpackProgramDataNew(pos, program );

                    pos += progLength;
                }

                lastResult = 1;

        }

        /**
         * A record needs 26 bytes. Byte 0 bit 7 is enabled and byte 1 bits 0 to 6 are the days.
         * Bytes 2 to 9 are the name, 10 and 11 the group masks and 18 the AC mask. Bytes 20 and 21
         * are the on timer, 22 its temperature (low 6 bits) and 24 and 25 the off timer.
         */
        private void unpackProgramDataNew(int pos, ProgramNewData program){
            if( null == program || pos + 26 > dataLength ){
                return ;
            }
            program.setEnabled( (data[pos]&0x80) != 0 );
            program.setName( getStringFrom(pos+2,8));

            int mask = 1;
            for( int i=0; i<7; i++) {
                program.setActiveDay( i, (data[pos+1] & mask) != 0 );
                mask <<= 1;
            }
            mask = 1 ;
            for( int i=0; i<8; i++){
                program.setActiveGroup(i, (data[pos+10] & mask) != 0 );
                program.setActiveGroup(i+8, (data[pos+11] & mask) != 0 );
                mask <<= 1;
            }
            mask = 1 ;
            for( int i=0; i<4; i++){
                program.setActiveAC(i, (data[pos+18] & mask) != 0 );
                mask <<= 1;
            }

            unpackTimerData(pos+20, program.getOnTimer());
            unpackTimerData(pos+24, program.getOffTimer());
            program.getOnTimer().setTemperature( data[pos+22]&0x3f );
        }

        private void unpackGroupName(){
            if( dataLength < 9 ){
                return ;
            }

               // 9-byte records: a group index byte followed by an 8-byte name.
               for( int i=0; i + 9 <= dataLength; i+=9){
                GroupData groupData = AirTouchData.instance().getGroupData(data[i]);
                   if( null != groupData ){
                       groupData.setName( getStringFrom(i+1, 8) );
                   }
               }

               lastResult = 1;
        }

        private void unpackOwnerName(){
            if( dataLength < 16 ){
                return ;
            }

            AirTouchData.instance().setOwnerName(getStringFrom(0, 16));

            lastResult = 1;
        }

        private void unpackSpill(){
            if( dataLength < 6 ){
                return ;
            }

            // byte 0 holds a 2-bit field per AC, with AC 0 in bits 0 and 1. Spill is on only when
            // the field is exactly 01: 0x04 turns AC 1 on and AC 0 off.
            int mask = 3;
            int value = 1;
            for( int i=0; i < 4; i++){
                ACData acData = AirTouchData.instance().getACData(i);

                if( null != acData ){
                    acData.setSpillOn( (data[0]&mask) == value );
                }
                mask <<= 2;
                value <<= 2;
            }

            mask = 1;
            value = 1;
            // Byte 4 has one bit for each of groups 0 to 7, and byte 5 one bit for each of groups
            // 8 to 15.
            for( int i=0; i<8; i++){

                GroupData group0 = AirTouchData.instance().getGroupData(i);
                GroupData group1 = AirTouchData.instance().getGroupData(i+8);

                if( null != group0 ){
                    group0.setSpillSet( (data[4]&mask) == value );
                }

                if( null != group1 ){
                    group1.setSpillSet( (data[5]&mask) == value );
                }

                mask <<= 1;
                value <<= 1;
            }


        }

        private void unpackACSetting(){
            // Records are an AC byte (low nibble is the index, bit 7 is the hide flag), a length
            // byte, then that many bytes, which are skipped.
            for(int pos =0; pos+1 < this.dataLength; ){
                int acid = data[pos]&0xF;

                ACData acData = AirTouchData.instance().getACData(acid);

                if( null != acData ){
                    acData.setHideSpillGroup( (data[pos]& 0x80)!=0 );
                }

                int settingLength = data[pos+1]&0xFF;
                // Skips the two header bytes and the setting bytes: a length of 3 moves pos
                // forward by 5.
                pos += settingLength+2;
            }
        }

        /**
         * Clears every group's hidden flag and then hides spill-set groups that belong to an AC
         * asking for them to be hidden. The number hidden is stored.
         */
        private void updateHideSpillGroup(){
            System.out.println(" ********************************************** updateHideSpillGroup");
            AirTouchData airTouchData = AirTouchData.instance();

            for( int i=0; i<airTouchData.getGroupCount(); i++){
                GroupData group = airTouchData.getGroupData(i);
                if( null != group ){
                    group.setHidden(false);
                }
            }

            int hidden = 0;

            // With fewer than two ACs or a one-duct system, AC 0 decides for every group.
            // Otherwise each AC covers only groups groupStart up to groupStart + groupCount - 1.
            if( airTouchData.getACCount() < 2 || airTouchData.isOneDuctSys()) {
                ACData acData = airTouchData.getACData(0);
                if (null != acData && acData.needHideSpillGroup()) {
                    for (int j = 0; j < airTouchData.getGroupCount(); j++) {
                        GroupData group = airTouchData.getGroupData(j);
                        if (null != group && group.isSpillSet()) {
                            group.setHidden(true);
                            System.out.println(" *** updateHideSpillGroup: hide Group " + j);
                            hidden++;
                        }
                    }
                }
            }else {
                for (int i = 0; i < airTouchData.getACCount(); i++) {
                    ACData acData = airTouchData.getACData(i);
                    if (null != acData && acData.needHideSpillGroup()) {
                        int gBase = acData.getGroupStart();
                        for( int j=0; j<acData.getGroupCount(); j++){
                            int gid = gBase+j;

                            GroupData group = airTouchData.getGroupData(gid);
                            if (null != group && group.isSpillSet()) {
                                System.out.println(" *** updateHideSpillGroup: hide Group "+gid);

                                group.setHidden(true);
                                hidden++;
                            }
                        }

                    }
                }
            }

            airTouchData.setHiddenGroupCount(hidden);
            lastResult = 1;
        }

        /**
         * Program numbers 0 to 3 become 1 to 4, and anything else becomes 0: 2 gives 3, and 0xF
         * gives 0.
         */
        private int formatProgramNumber(int prog){
            if( prog <4 ){
                return prog+1;
            }else{
                return 0;
            }
        }

    @Override
    public int getVersionNumber(){
        return 4;
    }

}
