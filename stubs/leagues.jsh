// Registers the leagues that the stand-in odds site shows (stubs/sites/oddsportal.csv), all but England's
mysql.Mysql.getInstance().addLeague("Allsvenskan", "Sweden", "soccer");
mysql.Mysql.getInstance().addLeague("Eliteserien", "Norway", "soccer");
/exit
