/* Stand-in for the app's native library "mains", which DashboardActivity loads (System.loadLibrary)
   and whose contents are kept out of this source. The app declares no native method, so an empty
   library is all the class needs to load. app/pom.xml builds it into target/native for the tests
   and the start. */
