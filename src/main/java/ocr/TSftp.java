/*
 * Runs one FTP upload or download on its own thread, chosen by a byte code that setfunction stores
 * before the thread starts. run reads only the fields setfunction fills, so they must be set
 * first. Each branch makes a new SunFtpWrapper, connects, logs in, sets the transfer mode and
 * moves one file. Outcomes go to ocrgui.setFTPMessage as text, and progress lines go to standard
 * output.
 */
package ocr;

public class TSftp implements Runnable{
    
    //Runnable to run an FTP transfer in its own thread.
    //FuncNum corresponds to FTP transfer type. 1=Upload, 2=Download
    
    byte FuncNum = 0;
    String Server;
    String Login;
    String Password;
    String RemoteFile;
    String LocalFile;
    String Message;
    
    static void threadMessage(String message) {
        String threadName = 
            Thread.currentThread().getName();
        System.out.format("%s: %s%n",threadName,message);
    }
    
    /**
     * Stores all six values as given, with no checks; run uses them exactly as stored.
     */
    public void setfunction(byte func_num, 
            String server, String login, String pass, 
            String remotefile, String localfile){
        
        FuncNum = func_num; 
        Server = server;
        Login = login;
        Password = pass;
        RemoteFile = remotefile;
        LocalFile = localfile;        
        
    }
    
    @Override
    public void run() {
        
        try {
            switch(FuncNum){
                case 1: try {                    //Upload feature********************
                        // A new wrapper is made on every run, so no connection is shared between
                        // threads.
                        SunFtpWrapper ftp = new SunFtpWrapper();

                        ftp.openServer(Server);

                        // A failure that openServer reports through serverIsOpen takes the else
                        // branch below, while an exception it throws goes to the outer catch.
                        if (ftp.serverIsOpen()) {
                            System.out.println("Connected to " + Server);
                                try {
                                    ftp.login(Login, Password);
                                    System.out.println("Current Directory: " + ftp.pwd());
                                    System.out.println("Uploading file "+ LocalFile);
                                    // Binary mode sends the local bytes unchanged, without
                                    // line-ending translation.
                                    ftp.binary();
                                    ftp.uploadFile(LocalFile, RemoteFile);
                                    // Set only after uploadFile returns without throwing.
                                    ocrgui.setFTPMessage("Success");
                                    System.out.println("Finished upload.");
                                } catch (Exception ftpe) { 
                                    ocrgui.setFTPMessage("FTP Error: Unable to login to Server!");
                                    ftpe.printStackTrace();
                                } finally {
                                    // Runs after the login attempt whether or not it threw, so the
                                    // connection is closed on both paths.
                                    ftp.closeServer();
                                }
                        }else{
                            System.out.println("Unable to connect to" + Server);
                            ocrgui.setFTPMessage("FTP Error: Unable to connect to Server!");
                        }
                    } catch (Exception e){
                        ocrgui.setFTPMessage("FTP Error: Upload Failed. Please, check your network connection.");
                        e.printStackTrace();
                    }
                    break;                
                case 2: try {                    //Download feature*****************************
                            SunFtpWrapper ftp = new SunFtpWrapper();

                            ftp.openServer(Server);

                            if (ftp.serverIsOpen()) {
                                    System.out.println("Connected to " + Server);
                                try {
                                    ftp.login(Login, Password);
                                    System.out.println("Current Directory: " + ftp.pwd()); 
                                    System.out.println("Downloading file " + RemoteFile + " to " + LocalFile);
                                    // ASCII mode lets the server and client convert line endings,
                                    // so the downloaded file is handled as text.
                                    ftp.ascii();
                                    ftp.downloadFile(RemoteFile, LocalFile);
                                    // Renames the remote file only after downloadFile returns, for
                                    // example "scan.txt" to "scan.txt0". If this throws, the error
                                    // message replaces the result even though the local file is
                                    // already written.
                                    ftp.renameFile(RemoteFile, (RemoteFile + "0"));
                                    ocrgui.setFTPMessage("Success");
                                    System.out.println("Finished download.");
                                } catch (Exception ftpe) { 
                                    ocrgui.setFTPMessage("FTP Error: Unable to download OCR file from Server!");
                                    ftpe.printStackTrace();
                                 } finally {
                                    ftp.closeServer();
                                }
                            } else {
                                System.out.println("Unable to connect to" + Server);
                                ocrgui.setFTPMessage("FTP Error: Unable to connect to Server!");
                            }
                        } catch (Exception e){
                            ocrgui.setFTPMessage("FTP Error: Download Failed. Please, check your network connection.");
                            e.printStackTrace();
                        }
                        break;
                default: ocrgui.setFTPMessage("FTP Error: Invalid FTP function call.");
            }
        } catch (Exception e) {
            System.out.println("FTP may have failed.");
        }    
    }
    
}
